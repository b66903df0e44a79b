package com.welrimex.app.ui

// The notification permission result callback: a no-op.
internal object NotifResultIgnored : (Boolean) -> Unit {

    /**
     * Granted and denied results are treated the same: nothing happens.
     */
    override fun invoke(granted: Boolean) {}
}
