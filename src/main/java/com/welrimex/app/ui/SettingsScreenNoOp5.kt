package com.welrimex.app.ui

/**
 * Does nothing when invoked, and one instance serves every caller.
 */
@Suppress("FunctionName")
internal object SettingsScreenNoOp5 : Function0<Unit> {
    override operator fun invoke() {
    }
}
