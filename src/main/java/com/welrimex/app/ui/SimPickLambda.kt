/*
 * Picks one SIM: it nulls simChoice first and then calls action with that SIM's subId, so an
 * action that sets a new choice is not overwritten.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.data.SimCard
import kotlin.Pair

internal class SimPickLambda(
    private val action: (Int?) -> Unit,
    private val sim: SimCard,
    private val simChoice: MutableState<Pair<List<SimCard>, (Int?) -> Unit>?>,
) : () -> Unit {
    override fun invoke() {
        simChoice.value = null
        action(sim.subId)
    }
}
