package com.welrimex.app.nearby

/** No-op callback used by markRead. */
internal object MarkReadCallback1 : () -> Unit {
    /**
     * Ignores the call, so whatever outcome it receives is dropped.
     */
    override fun invoke() {}
}
