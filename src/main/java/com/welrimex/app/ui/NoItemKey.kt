/*
 * Key function that returns null for every item, whatever its value.
 */
package com.welrimex.app.ui

private val noItemKey: (Any?) -> Nothing? = { null }
