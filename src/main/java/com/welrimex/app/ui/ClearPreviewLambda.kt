/*
 * Callback that sets the shared recipe-preview state to null, dropping whichever recipe it held.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.UssdRecipe

internal class ClearPreviewLambda(
    private val recipePreview: MutableState<UssdRecipe?>,
) : () -> Unit {
    override fun invoke() {
        recipePreview.value = null
    }
}
