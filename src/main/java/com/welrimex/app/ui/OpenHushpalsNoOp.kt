/*
 * Singleton Function0 that fits anywhere a () -> Unit is expected.
 */
package com.welrimex.app.ui

/**
 * Empty callback whose invocation never changes any state.
 */
@Suppress("FunctionName")
internal object OpenHushpalsNoOp : Function0<Unit> {
    override operator fun invoke() {
    }
}
