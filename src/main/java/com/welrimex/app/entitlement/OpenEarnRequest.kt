/*
 * Callable object forwarding each invocation to OpenEarn.request(), for no-argument callback
 * slots.
 */
package com.welrimex.app.entitlement

internal object OpenEarnRequest : () -> Unit {
    override fun invoke() {
        OpenEarn.request()
    }
}
