/*
 * Composable button content that opens a recipe's preview on click, using a fixed shared label.
 */
package com.welrimex.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.UssdRecipe

internal class RecipeButtonContent(
    private val recipe: UssdRecipe,
    private val running: MutableState<Boolean>,
    private val recipePreview: MutableState<UssdRecipe?>,
) {
    @Composable
    operator fun invoke() {
        // A new RecipePreviewClick is built on each composition, and it ignores clicks while
        // running is true.
        TextButton(
            onClick = RecipePreviewClick(recipe, running, recipePreview),
            content = ComposableSingletonsUssdScreenKt.runButtonLabel,
        )
    }
}
