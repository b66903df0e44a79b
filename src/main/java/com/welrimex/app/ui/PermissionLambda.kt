/*
 * Builds the first link of a three-step run chain: it clears the preview, then gives
 * withPermission a ResolveSimLambda, which in turn wraps a RunMacroLambda. The shared UI states
 * are passed down as MutableState references, so every link reads and writes the same values the
 * screen observes.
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

/** Closes the preview, then runs the recipe once permission is granted and a SIM is chosen. */
internal class PermissionLambda(
    private val recipePreview: MutableState<UssdRecipe?>,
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
    private val simChoice: MutableState<Pair<List<SimCard>, (Int?) -> Unit>?>,
    private val permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingPermAction: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        // Cleared before withPermission is called, so the preview is gone whatever withPermission
        // then does with the action.
        recipePreview.value = null
        // Only rec and the state references are captured at this point; the SIM and run steps
        // happen later, when the action itself is invoked.
        withPermission(
            context = context,
            permLauncher = permLauncher,
            pendingPermAction = pendingPermAction,
            action = ResolveSimLambda(
                rec,
                context,
                recipeById,
                runToken,
                lastCode,
                runningTitle,
                result,
                recipeResult,
                running,
                macroProgress,
                simChoice,
            ),
        )
    }
}
