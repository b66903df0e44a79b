/*
 * Gives null as the content type for every item, whatever it is.
 */
package com.welrimex.app.ui

internal object SectionNoContentType : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?) = null
}
