package com.welrimex.app.ui

import com.welrimex.app.bundles.UssdRecipe

/**
 * Keys each recipe by its id; the Any type lets it fill a generic key slot.
 */
private val RecipeIdSelector: (UssdRecipe) -> Any = { it: UssdRecipe -> it.id }
