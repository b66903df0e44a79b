package com.welrimex.app.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.UssdCode
import com.welrimex.app.ui.components.ListRowTile
import com.welrimex.app.ui.components.colorForName

// Row for one USSD code of a category; the subtitle shows the code and, if set, its note.
internal class CodeItemContent(
  private val items: List<UssdCode>,
  private val category: String,
  private val running: MutableState<UssdCode?>,
  private val lastCode: MutableState<String?>,
  private val result: MutableState<String?>,
  private val pendingCodeConfirm: MutableState<String?>,
  private val context: Context,
  private val runToken: MutableState<Long>,
  private val runningTitle: MutableState<String?>,
  private val recipeResult: MutableState<String?>,
  private val macroProgress: MutableState<Pair<Int, Int>?>,
  private val simChoice: MutableState<Pair<Intent, Array<*>>?>,
  private val permLauncher: ManagedActivityResultLauncher<*, *>,
  private val pendingPermAction: MutableState<(() -> Unit)?>
) : Function2<LazyItemScope, Int, Unit> {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    (items[index]).let { code ->
      run {
        val label = code.label
        run {
          // Icon and color depend only on the category, so all rows of a category look alike.
          val leadIcon = iconForUssdCategory(category)
          val leadColor = colorForName(category)
          // The details slot gets the same shared run state as every other row. Only the code
          // differs per row.
          val trailing = CodeDetailsContent(code, running, lastCode, result, pendingCodeConfirm, context, runToken, runningTitle, recipeResult, macroProgress, simChoice, permLauncher, pendingPermAction)
          // A blank note leaves just the code. Otherwise code "*123#" with note "balance" shows
          // "*123#  ·  balance".
          ListRowTile(
            title = label,
            subtitle = if (!code.note.isBlank()) code.code + "  ·  " + code.note else code.code,
            icon = leadIcon,
            color = leadColor,
            clickable = true,
            trailing = trailing,
          )
        }
      }
    }
  }
}
