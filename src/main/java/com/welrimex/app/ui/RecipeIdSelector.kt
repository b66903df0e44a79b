/*
 * Same mapping as RecipeIdKeySelector: returns the recipe's id as Any?.
 */
package com.welrimex.app.ui

import com.welrimex.app.bundles.UssdRecipe

internal object RecipeIdSelector : (UssdRecipe) -> Any? {
    override fun invoke(it: UssdRecipe): Any? = it.id
}
