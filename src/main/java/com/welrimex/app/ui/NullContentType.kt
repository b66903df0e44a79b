/*
 * Content type function that puts every hushpal row in one type.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.model.Hushpal

internal object NullContentType : (Hushpal) -> Nothing? {
                        /**
                         * Returns null for any item, including every hushpal.
                         */
                        override fun invoke(item: Hushpal): Nothing? = null
                    }
