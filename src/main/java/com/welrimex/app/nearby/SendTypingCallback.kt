/*
 * Builds a new callback that takes no arguments and does nothing.
 */
package com.welrimex.app.nearby

private fun sendTypingCallback(): () -> Unit = { }
