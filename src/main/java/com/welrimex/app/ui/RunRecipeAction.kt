/*
 * Packages a run of one UssdRecipe as a no-argument callback. It keeps the recipe and the screen's
 * shared state holders. One of these is pendingConfirm, which holds a whole recipe instead of the
 * String pair used for single codes. invoke forwards every holder by name to onRunRecipe, so the
 * mapping stays correct even though the recipe comes first in the constructor and last in the
 * call.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.RecipeRunner
import com.welrimex.app.bundles.UssdRecipe
import com.welrimex.app.bundles.UssdRunner
import com.welrimex.app.data.SimCard

private class RunRecipeAction(
    private val recipe: UssdRecipe,
    private val running: MutableState<Boolean>,
    private val recipeResult: MutableState<RecipeRunner.Result?>,
    private val pendingConfirm: MutableState<UssdRecipe?>,
    private val context: Context,
    private val runToken: MutableState<Int>,
    private val lastCode: MutableState<String?>,
    private val runningTitle: MutableState<String>,
    private val result: MutableState<UssdRunner.Result?>,
    private val macroProgress: MutableState<Pair<Int, Int>?>,
    private val simChoice: MutableState<Pair<List<SimCard>, (Int?) -> Unit>?>,
    private val permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingPermAction: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        // Unlike the single-code path, no network is derived here, and the whole recipe object is
        // passed on.
        onRunRecipe(
            running = running,
            recipeResult = recipeResult,
            pendingConfirm = pendingConfirm,
            context = context,
            runToken = runToken,
            lastCode = lastCode,
            runningTitle = runningTitle,
            result = result,
            macroProgress = macroProgress,
            simChoice = simChoice,
            permLauncher = permLauncher,
            pendingPermAction = pendingPermAction,
            recipe = recipe,
        )
    }
}
