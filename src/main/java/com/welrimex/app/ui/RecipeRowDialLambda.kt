/*
 * Binds one code to a dial callback; each invoke resends that code.
 */
package com.welrimex.app.ui

internal class RecipeRowDialLambda(
    private val onDial: (String) -> Unit,
    private val firstCode: String,
) : () -> Unit {
    override fun invoke() {
        onDial(firstCode)
    }
}
