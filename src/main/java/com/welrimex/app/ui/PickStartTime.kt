/*
 * Click handler that opens pickTime seeded with startMin's current value and writes the chosen
 * value back into startMin.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class PickStartTime(private val context: Context, private val startMin: MutableState<Int>) :
        Function0<Unit> {
    override fun invoke() {
        pickTime(context, startMin.value) { startMin.value = it }
    }
}
