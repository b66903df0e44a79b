package com.welrimex.app.ui

/**
 * Empty callback whose invocation never changes any state.
 */
@Suppress("FunctionName")
internal object SettingsScreenNoOp4 : Function0<Unit> {
    override operator fun invoke() {
    }
}
