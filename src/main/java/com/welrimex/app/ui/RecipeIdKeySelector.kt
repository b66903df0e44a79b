/*
 * Maps a recipe to its id, typed Any? for key-selector parameters.
 */
package com.welrimex.app.ui

import com.welrimex.app.bundles.UssdRecipe

internal object RecipeIdKeySelector : (UssdRecipe) -> Any? {
    override fun invoke(it: UssdRecipe): Any? =it.id
}
