/*
 * Click handler that captures one recipe plus the screen's shared states and passes all of them to
 * onRunRecipe on each click. Unlike PermissionLambda, it carries pendingConfirm and has no
 * recipeById or recipePreview.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.RecipeRunner
import com.welrimex.app.bundles.UssdRecipe
import com.welrimex.app.bundles.UssdRunner
import com.welrimex.app.data.SimCard
import kotlin.Pair

/**
 * r is the only per-recipe value; every other field is shared state that onRunRecipe may read or
 * write.
 */
internal class RecipeRunClick(
    private val r: UssdRecipe,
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
    /**
     * No state is read at this point; values are read only when onRunRecipe runs, so each click
     * sees the current state.
     */
    override fun invoke(){
        // Arguments are positional, so their order must match onRunRecipe's parameters,
        // with the recipe last. lastCode and runningTitle are both MutableState<String>, so
        // swapping them would still compile.
        onRunRecipe(running,recipeResult,pendingConfirm,context,runToken,lastCode,runningTitle,result,macroProgress,simChoice,permLauncher,pendingPermAction,r )
    }
}
