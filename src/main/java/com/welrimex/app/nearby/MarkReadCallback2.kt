package com.welrimex.app.nearby

/** No-op callback used by markRead. */
internal object MarkReadCallback2 : () -> Unit {
    /**
     * Empty body; callers passing it get no success or failure signal.
     */
    override fun invoke() {}
}
