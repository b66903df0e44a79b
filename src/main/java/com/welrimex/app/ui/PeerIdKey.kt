/*
 * Key function that makes each hushpal's peerId its lazy list key.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.model.Hushpal

internal object PeerIdKey : (Hushpal) -> String {
                        /**
                         * Two hushpals with the same peerId get the same key.
                         */
                        override fun invoke(item: Hushpal): String = item.peerId
                    }
