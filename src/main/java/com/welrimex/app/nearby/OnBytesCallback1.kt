package com.welrimex.app.nearby

/** No-op callback used by onBytes. */
internal object OnBytesCallback1 : () -> Unit {
    /**
     * Empty body: the invoker learns nothing and no state changes.
     */
    override fun invoke() {}
}
