package com.welrimex.app.ui

import com.welrimex.app.bundles.UssdCatalog
import com.welrimex.app.bundles.UssdRecipe

/**
 * Fetches the recipe catalog.
 */
fun loadRecipes(): List<UssdRecipe> = UssdCatalog.fetchRecipes()
