/*
 * Middle link of the single-code chain, run through withPermission from ConfirmCodeAndRun. It
 * wraps code and the shared UI state in a RunCodeLambda. It then hands that lambda to
 * resolveSimThen along with network and simChoice, and resolveSimThen later supplies the slot,
 * which may be null.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.RecipeRunner
import com.welrimex.app.bundles.UssdRunner
import com.welrimex.app.data.SimCard
import kotlin.Pair

/** Resolves the SIM for [network], then starts [code]. */
internal class ResolveSimForCode(
    private val network: String?,
    private val code: String,
    private val context: Context,
    private val runToken: MutableState<Int>,
    private val lastCode: MutableState<String?>,
    private val runningTitle: MutableState<String>,
    private val result: MutableState<UssdRunner.Result?>,
    private val recipeResult: MutableState<RecipeRunner.Result?>,
    private val macroProgress: MutableState<Pair<Int, Int>?>,
    private val running: MutableState<Boolean>,
    private val simChoice: MutableState<Pair<List<SimCard>, (Int?) -> Unit>?>,
) : Function0<Unit> {
    override fun invoke() {
        // network may be null and goes to resolveSimThen as it is.
        resolveSimThen(context, simChoice, network, RunCodeLambda(code, context, runToken, lastCode, runningTitle, result, recipeResult, macroProgress, running))
    }
}
