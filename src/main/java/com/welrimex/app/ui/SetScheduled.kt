/*
 * Callback that copies each Boolean it receives into the scheduled state, overwriting the previous
 * value.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class SetScheduled(private val scheduled: MutableState<Boolean>) :
        Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        scheduled.value = value
    }
}
