/*
 * Builds the earn screen's LazyColumn body and is passed as the list's content lambda. Items go in
 * a fixed order: top spacer, summary, invite, earning info, an optional redeem section, code
 * entry, then bottom spacer. The busy, summaryState, loading and codeInput states are shared with
 * redeemRowContent and onCodeSubmit. The text field writes codeInput, and the claim button reads
 * codeInput and busy to decide whether it is enabled.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.welrimex.app.earn.EarnApi
import com.welrimex.app.entitlement.Entitlement
import com.welrimex.app.ui.components.ListRowTile
import com.welrimex.app.ui.components.Tile
import kotlinx.coroutines.CoroutineScope

/**
 * s is the summary read for this pass, while the mutable states are handed on to the action
 * handlers.
 */
internal class EarnScreenLazyContent(
    private val s: EarnApi.Summary,
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val summaryState: MutableState<EarnApi.Summary>,
    private val loading: MutableState<Boolean>,
    private val codeInput: MutableState<String>
) : Function1<LazyListScope, Unit> {
  override operator fun invoke(lazyColumn: LazyListScope) {
      lazyColumn.item(key = null, contentType = null, content = ComposableSingletonsEarnScreenKt.topSpacer)
      lazyColumn.item(key = null, contentType = null, content = { summaryItem(s) })
      lazyColumn.item(key = null, contentType = null, content = { inviteFriendItem(s, clipboard, context) })
      lazyColumn.item(key = null, contentType = null, content = ComposableSingletonsEarnScreenKt.waysToEarnHeader)
      lazyColumn.item(key = null, contentType = null, content = ComposableSingletonsEarnScreenKt.earnRulesNote)
      // The redeem header and its rows are added only when the catalog has entries, so an empty
      // catalog shows neither.
      if (s.redeemCatalog.isNotEmpty()) {
          lazyColumn.item(key = null, contentType = null, content = ComposableSingletonsEarnScreenKt.redeemHeader)
          val redeemCatalog = s.redeemCatalog
          // skuKey must give distinct keys for distinct items, because LazyColumn rejects
          // duplicate keys.
          lazyColumn.items(count = redeemCatalog.size, key = { index -> skuKey(redeemCatalog[index]) }, contentType = { null }) { index ->
              val item = redeemCatalog[index]
              // Unlock status is read per row during composition, not cached in the summary.
              val unlocked = Entitlement.isUnlocked(context, item.id)
              // The comparison is inclusive: with 500 available and a price of 500, the item
              // counts as affordable.
              val affordable = s.availableNgn >= item.earnPriceNgn
              ListRowTile(
                  title = item.label,
                  subtitle = if (unlocked) "Unlocked" else "${naira(item.earnPriceNgn)} in earnings",
                  showChevron = true,
                  trailing = { redeemRowContent(unlocked, affordable, busy, item, scope, context, summaryState, loading) }
              )
          }
      }
      lazyColumn.item(key = null, contentType = null, content = ComposableSingletonsEarnScreenKt.claimCodeHeader)
      // Blank input or a running action disables the button; for example, input of "  " or busy =
      // true keeps it off.
      lazyColumn.item(key = null, contentType = null, content = {
          Tile(radius = 8.dp, content = {
            val modifier = Modifier.fillMaxWidth()
            OutlinedTextField(
                value = codeInput.value,
                onValueChange = remember { { text: String -> codeInput.value = text } },
                modifier = modifier,
                label = ComposableSingletonsEarnScreenKt.claimCodeLabel,
                singleLine = true
            )
            val valid = !codeInput.value.isBlank() && !busy.value
            Button(onClick = { onCodeSubmit(scope, codeInput, busy, context, summaryState, loading) }, enabled = valid, content = ComposableSingletonsEarnScreenKt.claimButtonLabel)
        })
      })
      lazyColumn.item(key = null, contentType = null, content = ComposableSingletonsEarnScreenKt.bottomSpacer)
  }
}
