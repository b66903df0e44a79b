package com.welrimex.app.nearby

/** No-op callback used by onBytes. */
internal object OnBytesCallback2 : () -> Unit {
    /**
     * Does nothing when invoked; any outcome passed through is discarded.
     */
    override fun invoke() {}
}
