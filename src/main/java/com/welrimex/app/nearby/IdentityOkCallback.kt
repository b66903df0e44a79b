package com.welrimex.app.nearby

/** Nothing to do once the identity proof went out over the mesh. */
internal object IdentityOkCallback : () -> Unit {
    /**
     * Success leaves the identityBindingSent mark in place, blocking a resend.
     */
    override fun invoke() {}
}
