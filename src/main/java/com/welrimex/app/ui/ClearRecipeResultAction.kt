/*
 * A no-argument callback that dismisses the shown recipe result by setting its shared state to
 * null.
 */
package com.welrimex.app.ui

import com.welrimex.app.bundles.RecipeRunner

internal class ClearRecipeResultAction(private val recipeResult: androidx.compose.runtime.MutableState<RecipeRunner.Result?>) : (() -> Unit) {
    override fun invoke() {
        recipeResult.value = null
    }
}
