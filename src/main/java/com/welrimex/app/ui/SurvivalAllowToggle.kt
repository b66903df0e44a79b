/*
 * Flips one package in the survival allow list and stores the updated set that FirewallPrefs
 * returns.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.firewall.FirewallPrefs

internal class SurvivalAllowToggle(
    private val context: Context,
    private val allow: MutableState<Set<String>>,
) : (String) -> Unit {

    override fun invoke(pkg: String) {
        // The whole set is replaced rather than edited in place, so the state change is visible to
        // readers of allow.
        allow.value = FirewallPrefs.toggleSurvivalAllow(context, pkg)
    }
}
