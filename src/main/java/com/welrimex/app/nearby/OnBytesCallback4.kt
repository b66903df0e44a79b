package com.welrimex.app.nearby

/** No-op callback used by onBytes. */
internal object OnBytesCallback4 : () -> Unit {
    override fun invoke() {}
}
