/*
 * Turns a per-hushpal content type function into the index-based form that lazy list `items`
 * expects.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.model.Hushpal

internal class ItemContentTypeAdapter(
                private val contentType: (Hushpal) -> Nothing?,
                private val items: List<Hushpal>,
            ) : (Int) -> Any? {
                /**
                 * The index must be valid for `items`; the function's `Nothing?` type lets it
                 * return only null.
                 */
                override fun invoke(index: Int) = contentType(items[index])
            }
