/*
 * Singleton Function0 that can be passed wherever a () -> Unit is expected.
 */
package com.welrimex.app.ui

/**
 * Shared do-nothing callback. Being an object, every reference is the same instance.
 */
@Suppress("FunctionName")
internal object OpenPortalNoOp : Function0<Unit> {
    override operator fun invoke() {
    }
}
