/*
 * Wraps one recipe and the Compose state holders it needs as a function of an optional slot,
 * forwarding each call to runRecipe.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.RecipeRunner
import com.welrimex.app.bundles.UssdRecipe
import com.welrimex.app.bundles.UssdRunner
import kotlin.Pair

/**
 * The MutableState objects are passed through by reference, so the caller and runRecipe hold the
 * same state.
 */
internal class RunRecipeCallback(
    private val context: Context,
    private val runToken: MutableState<Int>,
    private val lastCode: MutableState<String?>,
    private val runningTitle: MutableState<String>,
    private val result: MutableState<UssdRunner.Result?>,
    private val recipeResult: MutableState<RecipeRunner.Result?>,
    private val macroProgress: MutableState<Pair<Int, Int>?>,
    private val running: MutableState<Boolean>,
    private val pendingConfirm: MutableState<UssdRecipe?>,
    private val recipe: UssdRecipe,
) : (Int?) -> Unit {
    override fun invoke(slot: Int?) {
        // Calls through this callback always pass confirmed as false, with pendingConfirm passed
        // alongside.
        runRecipe(
            context, runToken, lastCode, runningTitle, result,
            recipeResult, macroProgress, running, pendingConfirm,
            recipe, slot, confirmed = false,
        )
    }
}
