package com.welrimex.app.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.UssdRecipe

/**
 * Item content for a lazy list of recipes. The index must lie within items, or items[index]
 * throws. Every row's run action gets the same shared state holders, so running one recipe changes
 * state that all rows read.
 */
internal class RecipeItemContent(
  private val items: List<UssdRecipe>,
  private val running: MutableState<UssdRecipe?>,
  private val recipeResult: MutableState<String?>,
  private val pendingConfirm: MutableState<Pair<UssdRecipe, Int>?>,
  private val context: Context,
  private val runToken: MutableState<Long>,
  private val lastCode: MutableState<String?>,
  private val runningTitle: MutableState<String?>,
  private val result: MutableState<String?>,
  private val macroProgress: MutableState<Pair<Int, Int>?>,
  private val simChoice: MutableState<Pair<Intent, Array<*>>?>,
  private val permLauncher: ManagedActivityResultLauncher<*, *>,
  private val pendingPermAction: MutableState<(() -> Unit)?>
) : Function2<LazyItemScope, Int, Unit> {
  /**
   * The run and long-press actions are made again on each recomposition, because nothing here
   * remembers them.
   */
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    (items[index]).let { recipe ->
      RecipeRow(
        recipe = recipe,
        onRun = RecipeRunAction(recipe, running, recipeResult, pendingConfirm, context, runToken, lastCode, runningTitle, result, macroProgress, simChoice, permLauncher, pendingPermAction),
        onLongPress = RecipeContextAction(context),
      )
    }
  }
}
