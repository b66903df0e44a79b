package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.UssdRecipe

/** Opens the preview for a recipe unless a run is already in progress. */
internal class RecipePreviewClick(
    private val recipe: UssdRecipe,
    private val running: MutableState<Boolean>,
    private val recipePreview: MutableState<UssdRecipe?>,
) : () -> Unit {
    override fun invoke() {
        // Clicks during a run are dropped, not queued, and the preview stays unchanged.
        if (!running.value) recipePreview.value = recipe
    }
}
