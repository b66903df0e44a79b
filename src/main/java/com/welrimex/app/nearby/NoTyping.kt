/*
 * Holds a private callback that takes no arguments and does nothing.
 */
package com.welrimex.app.nearby

private val noTyping: () -> Unit = { }
