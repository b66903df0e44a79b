/*
 * Wraps a no-argument callback so it can be passed where a `() -> Unit` is expected.
 */
package com.welrimex.app.ui

internal class HushpalCardMessageAction(
    private val onMessage: () -> Unit,
) : () -> Unit {
    override fun invoke() = onMessage()
}
