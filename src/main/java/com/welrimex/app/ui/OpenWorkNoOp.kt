/*
 * Singleton Function0 object, so any () -> Unit parameter can take it.
 */
package com.welrimex.app.ui

/**
 * Callback with an empty body, so invoking it has no effect.
 */
@Suppress("FunctionName")
internal object OpenWorkNoOp : Function0<Unit> {
    override operator fun invoke() {
    }
}
