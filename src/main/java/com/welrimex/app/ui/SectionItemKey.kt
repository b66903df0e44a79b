/*
 * Returns the key that the wrapped function gives the item at an index.
 */
package com.welrimex.app.ui

internal class SectionItemKey(
  private val key: Function1<Any?, Any?>,
  private val items: List<*>
) : Function1<Int, Any?> {
  override fun invoke(index: Int) = key.invoke(items[index])
}
