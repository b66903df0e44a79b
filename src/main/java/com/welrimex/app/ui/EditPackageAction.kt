package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.focus.UsageTracker

// onClick-slot wrapper: capture the row's package on click.
internal class EditPackageAction(
    private val app: UsageTracker.AppToday,
    private val editPkg: MutableState<String?>,
) : () -> Unit {
    /**
     * Overwrites any previous value of editPkg with this row's pkg.
     */
    override fun invoke() { editPkg.value = app.pkg }
}
