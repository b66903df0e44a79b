package com.welrimex.app.nearby

/** No-op callback used by onBytes. */
internal object OnBytesCallback3 : () -> Unit {
    /**
     * Invoking this has no effect on repository or controller state.
     */
    override fun invoke() {}
}
