/*
 * One shared instance serves wherever a () -> Unit is required but no action is wanted.
 */
package com.welrimex.app.ui

// No-op callback.
internal object EmptyAction : () -> Unit {
    override fun invoke() {}
}
