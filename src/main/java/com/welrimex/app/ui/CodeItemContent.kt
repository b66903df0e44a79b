/*
 * Draws one USSD code as a list row, with the icon and colour chosen by its category and action
 * buttons at the end. Each call gets an index, reads that code from the list and hands the
 * trailing buttons every state holder passed to the constructor. The buttons therefore read and
 * write the caller's running flag, results, confirmation, SIM choice and pending permission
 * action, rather than any state kept per row.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.RecipeRunner
import com.welrimex.app.bundles.UssdCode
import com.welrimex.app.bundles.UssdRunner
import com.welrimex.app.data.SimCard
import com.welrimex.app.ui.components.ListRowTile
import com.welrimex.app.ui.components.colorForName

// Row for one USSD code of a category; the subtitle shows the code and, if set, its note.
internal class CodeItemContent(
  private val items: List<UssdCode>,
  private val category: String,
  private val running: MutableState<Boolean>,
  private val lastCode: MutableState<String?>,
  private val result: MutableState<UssdRunner.Result?>,
  private val pendingCodeConfirm: MutableState<Pair<String, String?>?>,
  private val context: Context,
  private val runToken: MutableState<Int>,
  private val runningTitle: MutableState<String>,
  private val recipeResult: MutableState<RecipeRunner.Result?>,
  private val macroProgress: MutableState<Pair<Int, Int>?>,
  private val simChoice: MutableState<Pair<List<SimCard>, (Int?) -> Unit>?>,
  private val permLauncher: ManagedActivityResultLauncher<String, Boolean>,
  private val pendingPermAction: MutableState<(() -> Unit)?>
) : @Composable (LazyItemScope, Int) -> Unit {
  /**
   * The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
   */
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    (items[index]).let { code ->
      run {
        val label = code.label
        run {
          val leadIcon = iconForUssdCategory(category)
          val leadColor = colorForName(category)
          // The buttons object is built again on each recomposition, because nothing here
          // remembers it.
          val trailing = CodeButtons(code, running, lastCode, result, pendingCodeConfirm, context, runToken, runningTitle, recipeResult, macroProgress, simChoice, permLauncher, pendingPermAction)
          ListRowTile(
            title = label,
            subtitle = if (!code.note.isBlank()) code.code + "  ·  " + code.note else code.code,
            icon = leadIcon,
            tint = leadColor,
            trailing = { trailing() },
          )
        }
      }
    }
  }
}
