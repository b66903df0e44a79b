/*
 * Final link of the recipe chain. resolveSimThen calls it with the chosen slot, which may be null,
 * and it forwards that slot, the recipe and all the shared UI state to runRecipe.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.RecipeRunner
import com.welrimex.app.bundles.UssdRecipe
import com.welrimex.app.bundles.UssdRunner
import kotlin.Pair

/** Runs [rec] on the SIM slot that was resolved for it. */
internal class RecipeRunLambda(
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
) : Function1<Int?, Unit> {
    /**
     * simSlot is passed as received, so a null slot reaches runRecipe unchanged.
     */
    override fun invoke(simSlot: Int?) {
        // The user has already confirmed this recipe.
        runRecipe(context, runToken, lastCode, runningTitle, result, recipeResult, macroProgress, running, pendingConfirm, rec, simSlot, confirmed = true)
    }
}
