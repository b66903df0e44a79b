/*
 * A callback that clears any recipe result and then passes one code to QuickCodes.dial, so an
 * earlier recipe result is gone before the dial begins.
 */
package com.welrimex.app.ui

import com.welrimex.app.bundles.QuickCodes
import com.welrimex.app.bundles.RecipeRunner

internal class DialRecipeCodeAction(private val context: android.content.Context, private val code: String, private val recipeResult: androidx.compose.runtime.MutableState<RecipeRunner.Result?>) : (() -> Unit) {
    override fun invoke() {
        recipeResult.value = null
        QuickCodes.dial(context, code)
    }
}
