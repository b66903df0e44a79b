/*
 * Draws one recipe from the list as a RecipeRow with a run action and a dial action. The run
 * action is a RecipeRunClick holding the recipe and every state holder passed in. A run can
 * therefore update the caller's running flag, results, macro progress, SIM choice, pending
 * confirmation and pending permission action. The dial action is built from the context alone.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.RecipeRunner
import com.welrimex.app.bundles.UssdRecipe
import com.welrimex.app.bundles.UssdRunner
import com.welrimex.app.data.SimCard

/**
 * Items are read by index on each call, so an index past the list's end throws.
 */
internal class RecipeItemContent(
  private val items: List<UssdRecipe>,
  private val running: MutableState<Boolean>,
  private val recipeResult: MutableState<RecipeRunner.Result?>,
  private val pendingConfirm: MutableState<UssdRecipe?>,
  private val context: Context,
  private val runToken: MutableState<Int>,
  private val lastCode: MutableState<String?>,
  private val runningTitle: MutableState<String>,
  private val result: MutableState<UssdRunner.Result?>,
  private val macroProgress: MutableState<Pair<Int, Int>?>,
  private val simChoice: MutableState<Pair<List<SimCard>, (Int?) -> Unit>?>,
  private val permLauncher: ManagedActivityResultLauncher<String, Boolean>,
  private val pendingPermAction: MutableState<(() -> Unit)?>
) : @Composable (LazyItemScope, Int) -> Unit {
  /**
   * The run and dial actions are made again on each recomposition, because nothing here
   * remembers them.
   */
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    (items[index]).let { recipe ->
      RecipeRow(
        recipe = recipe,
        onRun = RecipeRunClick(recipe, running, recipeResult, pendingConfirm, context, runToken, lastCode, runningTitle, result, macroProgress, simChoice, permLauncher, pendingPermAction),
        onDial = DialCodeLambda(context),
      )
    }
  }
}
