/*
 * Middle link of the recipe chain, run through withPermission from ConfirmRecipeAndRun. It wraps
 * the recipe and the shared UI state, including pendingConfirm, in a RecipeRunLambda. It then
 * hands that lambda to resolveSimThen together with simChoice, and resolveSimThen later supplies
 * the slot.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.RecipeRunner
import com.welrimex.app.bundles.UssdRecipe
import com.welrimex.app.bundles.UssdRunner
import com.welrimex.app.data.SimCard
import kotlin.Pair

/** Resolves the SIM for the network of [rec], then runs it. */
internal class ResolveSimForRecipe(
    private val rec: UssdRecipe,
    private val context: Context,
    private val runToken: MutableState<Int>,
    private val lastCode: MutableState<String?>,
    private val runningTitle: MutableState<String>,
    private val result: MutableState<UssdRunner.Result?>,
    private val recipeResult: MutableState<RecipeRunner.Result?>,
    private val macroProgress: MutableState<Pair<Int, Int>?>,
    private val running: MutableState<Boolean>,
    private val pendingConfirm: MutableState<UssdRecipe?>,
    private val simChoice: MutableState<Pair<List<SimCard>, (Int?) -> Unit>?>,
) : Function0<Unit> {
    override fun invoke() {
        // The network comes from the recipe itself, not from a separate parameter as in
        // ResolveSimForCode.
        resolveSimThen(context, simChoice, rec.network, RecipeRunLambda(rec, context, runToken, lastCode, runningTitle, result, recipeResult, macroProgress, running, pendingConfirm))
    }
}
