/*
 * Callback that nulls the shared SIM choice, dropping both the SIM list and its pending callback
 * without calling it.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.data.SimCard
import kotlin.Pair

internal class ClearSimChoiceLambda(
    private val simChoice: MutableState<Pair<List<SimCard>, (Int?) -> Unit>?>,
) : () -> Unit {
    override fun invoke() {
        simChoice.value = null
    }
}
