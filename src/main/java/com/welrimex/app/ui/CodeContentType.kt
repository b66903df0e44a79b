/*
 * Looks up the item at an index and returns its content type.
 */
package com.welrimex.app.ui

internal class CodeContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<*>
) : Function1<Int, Any?> {
  override fun invoke(index: Int) = contentType.invoke(items[index])
}
