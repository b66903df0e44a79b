/*
 * A key function that returns null for every item it receives.
 */
package com.welrimex.app.ui

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
