package com.welrimex.app.ui

// Settings row's click — opens the settings detail route.
internal class SettingsClick(
    private val onDetail: (DetailRoute) -> Unit
) : () -> Unit {
    /**
     * Settings is used without a call, so every click passes the same route value.
     */
    override fun invoke() { onDetail(DetailRoute.Settings) }
}
