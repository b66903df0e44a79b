/*
 * A Boolean callback that ignores its argument and does nothing.
 */
package com.welrimex.app.ui

internal object NoOpBooleanHandler : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
