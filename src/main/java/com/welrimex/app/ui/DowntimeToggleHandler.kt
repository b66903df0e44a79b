/*
 * Handles a downtime switch for one package by updating the on-screen state first, saving the flag
 * through FocusPrefs, then calling onChanged so callers can refresh.
 */
package com.welrimex.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.welrimex.app.focus.FocusPrefs

class DowntimeToggleHandler(
    private val context: Context,
    private val pkg: String,
    private val onChanged: () -> Unit,
    private val downtime: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        downtime.value = v
        FocusPrefs.setDowntimeApp(context, pkg, v)
        onChanged()
    }
}
