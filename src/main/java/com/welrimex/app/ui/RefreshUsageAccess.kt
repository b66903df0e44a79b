/*
 * Click callback that re-queries usage access on every press.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.welrimex.app.data.DataUsage

// Re-check usage access and bump the version counter.
internal class RefreshUsageAccess(
    private val context: Context,
    private val hasUsage: MutableState<Boolean>,
    private val version: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The counter bump still notifies readers when the access result is unchanged, because
        // writing an equal Boolean to a MutableState does not.
        hasUsage.value = DataUsage.hasUsageAccess(context); version.intValue++
    }
}
