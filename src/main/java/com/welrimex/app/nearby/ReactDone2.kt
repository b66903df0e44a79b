package com.welrimex.app.nearby

/** No-op callback used by react. */
internal object ReactDone2 : () -> Unit {
    /**
     * Empty body; nothing is updated whether the call succeeds or fails.
     */
    override fun invoke() {}
}
