/*
 * Last link of the run chain: it receives the chosen subscription id and calls runMacroNow with
 * the captured recipe and the shared run states.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.RecipeRunner
import com.welrimex.app.bundles.UssdRecipe
import com.welrimex.app.bundles.UssdRunner
import kotlin.Pair

internal class RunMacroLambda(
    private val rec: UssdRecipe,
    private val context: Context,
    private val recipeById: Map<String, UssdRecipe>,
    private val runToken: MutableState<Int>,
    private val lastCode: MutableState<String?>,
    private val runningTitle: MutableState<String>,
    private val result: MutableState<UssdRunner.Result?>,
    private val recipeResult: MutableState<RecipeRunner.Result?>,
    private val running: MutableState<Boolean>,
    private val macroProgress: MutableState<Pair<Int, Int>?>,
) : (Int?) -> Unit {
    override fun invoke(idx: Int?) {
        // idx is forwarded unchanged as subId, so a null from the SIM step reaches runMacroNow as
        // null. Named arguments mean parameter order does not matter here, unlike the positional
        // call in RecipeRunClick.
        runMacroNow(
            context = context,
            recipeById = recipeById,
            runToken = runToken,
            lastCode = lastCode,
            runningTitle = runningTitle,
            result = result,
            recipeResult = recipeResult,
            running = running,
            macroProgress = macroProgress,
            r = rec,
            subId = idx,
        )
    }
}
