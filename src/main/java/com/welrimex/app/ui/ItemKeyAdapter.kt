/*
 * Turns a per-hushpal key function into the index-based key lambda that lazy list `items` needs.
 */
package com.welrimex.app.ui

import com.welrimex.app.nearby.model.Hushpal

internal class ItemKeyAdapter(
                private val key: (Hushpal) -> Any,
                private val items: List<Hushpal>,
            ) : (Int) -> Any {
                /**
                 * Throws if the index is outside `items`.
                 */
                override fun invoke(index: Int) = key(items[index])
            }
