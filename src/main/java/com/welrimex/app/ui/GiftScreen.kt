/*
 * Builds a screen for buying premium for another person. On entry it loads a gift catalog off the
 * main thread. The user types the recipient's Support ID and picks a catalog entry. The gift
 * action then runs two IO calls in order: first it resolves the ID, and only if that succeeds does
 * it request a checkout. Local state flags drive what the list shows and whether the button is
 * enabled: loading, busy, the selection and the status text.
 */
package com.welrimex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.welrimex.app.entitlement.UnlockApi
import com.welrimex.app.payments.CatalogApi
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.ListRowTile
import com.welrimex.app.ui.components.SectionHeader
import com.welrimex.app.ui.components.StatusChip

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Used only to tint the "selected" chip on the chosen catalog row.
 */
private val OK_GREEN = Color(0xFF4CAF50)

/** Lets the user buy a premium gift for someone else, identified by their Support ID.
 * 1. verify the typed Support ID exists,
 * 2. create a gift checkout,
 * 3. open the hosted payment page in a Custom Tab. */
@Composable
fun GiftScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // These are remembered state holders; writing to any of them recomposes the list below.
    val catalog = remember { mutableStateOf<List<CatalogApi.SkuInfo>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val supportId = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<String?>(null) }
    // This stays true from the start of gift() until either IO step finishes; it disables the
    // button and blocks re-entry.
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }

    // The Unit key runs this once when the screen enters composition. An empty list with loading
    // false shows the "not available" message.
    LaunchedEffect(Unit) {
        catalog.value = withContext(Dispatchers.IO) { CatalogApi.catalog(context) }
        loading.value = false
    }

    fun gift() {
        // Without a selected id, or with a blank ID after trimming, or while a request is running,
        // nothing happens and no message is shown.
        val sku = selected.value ?: return
        // This normalizes the ID the same way the text field does. For example, " ab12 " becomes
        // "AB12".
        val recipientSupportId = supportId.value.trim().uppercase()
        if (recipientSupportId.isBlank() || busy.value) return
        busy.value = true
        // Clears any earlier message so that a stale error is not shown during the new attempt.
        status.value = null

        // Verify the Support ID exists before starting the checkout.
        scope.launch {
            val resolved = withContext(Dispatchers.IO) {
                UnlockApi.resolveSupportId(context, recipientSupportId)
            }
            // An unknown ID stops here, before any checkout is created. Resetting busy re-enables
            // the button so the user can correct the ID.
            if (!resolved) {
                status.value =
                    "We couldn't find anyone with that Support ID. Double-check it with them."
                busy.value = false
                return@launch
            }
            val result = withContext(Dispatchers.IO) {
                // The SKU and the normalized recipient ID are passed through; the third argument
                // is always null here.
                UnlockApi.checkout(context, sku, null, recipientSupportId)
            }
            // Busy is cleared before either branch, so both success and failure re-enable the
            // button.
            busy.value = false
            if (result.isSuccess) {
                // Open the hosted payment page in a Custom Tab.
                openPaymentTab(context, result.authorizationUrl!!)
                status.value = "Opening payment… once you pay, your friend gets it " +
                    "automatically — no app needed on your side."
            } else {
                // A server-provided error takes precedence over the generic message.
                status.value = result.error ?: "Couldn't start the gift. Try again."
            }
        }
    }

    Scaffold(topBar = { HushTopBar("Gift premium", onBack) }) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Text(
                    "A gift unlocks premium chat for someone who isn't on WelriMex yet — " +
                        "they read and reply with your setup, no app needed. They get the app, " +
                        "premium and zero ads when they join. Nothing changes for people " +
                        "already in your chats.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            item { SectionHeader("Who it's for") }
            item {
                OutlinedTextField(
                    value = supportId.value,
                    onValueChange = { supportId.value = it.uppercase() },
                    label = { Text("Their Support ID") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item { SectionHeader("Choose a gift") }
            // Exactly one of these three branches fills this section: spinner, empty-catalog
            // notice, or one row per SKU.
            if (loading.value) {
                item { CircularProgressIndicator() }
            } else if (catalog.value.isEmpty()) {
                item { Text("Gifting isn't available right now. Try again later.") }
            } else {
                // Keying rows by SKU id keeps row identity stable if the catalog list changes.
                items(catalog.value, key = { it.id }) { sku ->
                    val isSelected = selected.value == sku.id
                    ListRowTile(
                        title = sku.label,
                        subtitle = naira(sku.priceNgn),
                        selected = isSelected,
                        onClick = { selected.value = sku.id },
                    ) {
                        // This is the trailing content slot of the row, drawn only on the chosen
                        // entry.
                        if (isSelected) StatusChip("selected", OK_GREEN)
                    }
                }
            }
            item {
                // The status row is always present, but it renders nothing while the status is
                // null.
                status.value?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            item {
                // This resolves the selected id back to its catalog entry. The result is null if
                // nothing is selected or the id is no longer in the catalog.
                val sku = catalog.value.firstOrNull { it.id == selected.value }
                // The button needs a matching SKU, a non-blank ID and no request in flight.
                val canGift = sku != null && supportId.value.isNotBlank() && !busy.value
                Button(
                    onClick = { gift() },
                    enabled = canGift,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The label shows "Starting…" while busy. Otherwise it shows, for example,
                    // "Gift <label> · <formatted price>", or plain "Gift" when no SKU matches.
                    Text(
                        if (busy.value) "Starting…"
                        else sku?.let { "Gift ${it.label} · ${naira(it.priceNgn)}" } ?: "Gift",
                    )
                }
            }
            item { SectionHeader("How it works") }
        }
    }
}

/** Opens the hosted payment page in a Custom Tab. Falls back to a plain
 *  VIEW intent if launching the Custom Tab fails. */
private fun openPaymentTab(context: Context, url: String) {
    val uri = Uri.parse(url)
    // Any exception from the Custom Tab launch is caught instead of crashing the screen.
    runCatching {
        CustomTabsIntent.Builder().build().launchUrl(context, uri)
    }.onFailure {
        // The fallback is also wrapped, so a failure here is silently ignored and the status text
        // still says payment is opening.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
    }
}
