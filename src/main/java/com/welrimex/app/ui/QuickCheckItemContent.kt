/*
 * Draws one recipe as a list row with a bolt icon and the colour for "Quick checks". Its trailing
 * preview control is built from the shared running flag and the preview holder. That control is
 * given the same holders the caller passed in, so it can set which recipe is being previewed.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.UssdRecipe
import com.welrimex.app.ui.components.ListRowTile
import com.welrimex.app.ui.components.colorForName

// One "Quick checks" row: a recipe whose macro runs several checks in one tap.
internal class QuickCheckItemContent(
  private val items: List<UssdRecipe>,
  private val running: MutableState<Boolean>,
  private val recipePreview: MutableState<UssdRecipe?>
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    (items[index]).let { recipe ->
      val previewRow = RecipeButtonContent(recipe, running, recipePreview)
      ListRowTile(
        title = recipe.label,
        subtitle = recipe.description.ifBlank { "${recipe.macro.size} checks in one tap" },
        icon = Icons.Filled.Bolt,
        tint = colorForName("Quick checks"),
        trailing = { previewRow() },
      )
    }
  }
}
