package com.welrimex.app.nearby

/** No-op callback used by react. */
internal object ReactDone1 : () -> Unit {
    /**
     * Ignores the call, so that outcome goes unreported and unrecorded.
     */
    override fun invoke() {}
}
