/*
 * Singleton no-argument function object that can fill any () -> Unit parameter.
 */
package com.welrimex.app.ui

/**
 * Does nothing when invoked, and one instance serves every caller.
 */
@Suppress("FunctionName")
internal object OpenTrailNoOp : Function0<Unit> {
    override operator fun invoke() {
    }
}
