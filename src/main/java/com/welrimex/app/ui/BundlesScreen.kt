/*
 * Hosts the Bundles hub and switches between it and its detail screens through one remembered
 * detail state. When that state holds a value, the matching Buy, vendors or USSD screen is
 * returned instead of the hub; setting it back to null returns to the hub. Pending pay links and
 * optimizer picks are read whenever they change and turned into a Buy detail. The hub starts its
 * USSD codes and vendors from built-in defaults and replaces them with a background fetch, and the
 * vendor and Play helpers launch external activities and swallow launch failures.
 */
package com.welrimex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.welrimex.app.bundles.Bundle
import com.welrimex.app.bundles.BundleCatalog
import com.welrimex.app.bundles.UssdCatalog
import com.welrimex.app.bundles.UssdCode
import com.welrimex.app.data.PlanPrefs
import com.welrimex.app.payments.PendingBuy
import com.welrimex.app.payments.PendingPay
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.Tile
import com.welrimex.app.vendors.Vendor
import com.welrimex.app.vendors.VendorDirectory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The Bundles tab: buy data or airtime, cheapest bundles for my carrier, USSD codes and trusted vendors. */
@Composable
fun BundlesScreen() {
    val ctx = LocalContext.current
    val detail = remember { mutableStateOf<BundlesDetail?>(null) }
    // A pay link resumes its order; an optimizer pick opens Buy with the plan chosen.
    LaunchedEffect(PendingPay.ref, PendingBuy.req) {
        // Both consumed values are checked on every run. When a pay link and a pick arrive
        // together, the pick is assigned last and wins, and both open the data tab.
        PendingPay.consume()?.let { detail.value = BundlesDetail.Buy(BuyTabArg.DATA, resumeRef = it) }
        PendingBuy.consume()?.let {
            detail.value = BundlesDetail.Buy(BuyTabArg.DATA, initialNetwork = it.network, preselectPackage = it.packageCode)
        }
    }
    val close = { detail.value = null }
    // Returning early keeps the hub out of composition while a detail shows. Buy and Vendors
    // register their own back handling, while the USSD branch registers it here so system back
    // returns to the hub.
    when (val d = detail.value) {
        is BundlesDetail.Buy -> return BuyScreen(d.tab, d.resumeRef, d.initialNetwork, d.preselectPackage, close)
        BundlesDetail.Vendors -> return VendorsScreen(close)
        is BundlesDetail.Ussd -> {
            BackHandler(onBack = close)
            return UssdScreen(close, d.category)
        }
        else -> {}
    }

    // Read once for as long as the screen stays in composition, and a missing carrier becomes the
    // empty string. The bundle list is recomputed only when this value changes.
    val carrier = remember { PlanPrefs.carrierName(ctx).orEmpty() }
    val bundles = remember(carrier) { BundleCatalog.forCarrier(carrier) }
    // Both lists show their defaults at once and are replaced when the IO fetch returns. Vendors
    // stays a State object because the carousel item receives the State itself.
    val codes by produceState(UssdCatalog.defaults) { value = withContext(Dispatchers.IO) { fetchUssdCodes() } }
    val vendors = produceState(VendorDirectory.defaults) { value = withContext(Dispatchers.IO) { VendorDirectory.fetch() } }

    Scaffold(topBar = { HushTopBar("Bundles") }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { BuyDataHeroItem(detail)(this) }
            item { CheapestBundlesHeader(carrier)(this) }
            item { BundleCarouselItem(bundles, detail)(this) }
            item { UssdHeader(detail)(this) }
            // groupBy keeps categories in the order they first appear among the codes, so chip
            // order follows catalog order.
            item { UssdCategoryGridItem(codes.groupBy { it.category }, detail)(this) }
            item { VendorsHeader(detail)(this) }
            item { VendorCarouselItem(vendors)(this) }
        }
    }
}

@Composable
internal fun BuyDataHero(onData: () -> Unit, onAirtime: () -> Unit) {
    Tile(
        title = "Buy data or airtime",
        description = "Any network, paid by card or transfer. Delivered to the number you choose.",
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onData) { Text("Buy data") }
            OutlinedButton(onClick = onAirtime) { Text("Buy airtime") }
        }
    }
}

@Composable
internal fun BundleCarousel(bundles: List<Bundle>, onBuy: () -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Lazy list keys must be unique, so every bundle needs a distinct key from BundleLabelKey.
        items(bundles, key = BundleLabelKey) { b ->
            Tile(Modifier.width(160.dp), onClick = onBuy) {
                Text("${b.network.uppercase()} ${b.label}", style = MaterialTheme.typography.titleSmall)
                Text(b.priceNgn.ngnInt(), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                // The %d format needs an integer, so the per-GB price goes through toLong, and
                // grouping follows the device locale. For example, 1500 per GB over 30 days reads
                // ₦1,500/GB · 30 days.
                Text("₦%,d/GB · ${b.days} days".format(b.pricePerGb.toLong()), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun UssdCategoryGrid(ussdByCategory: Map<String, List<UssdCode>>, onClick: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Makes one chip per category with its code count, so a category holding 4 codes shows its
        // name followed by (4).
        ussdByCategory.forEach { (category, codes) ->
            AssistChip(
                onClick = { onClick(category) },
                label = { Text("$category (${codes.size})") },
                leadingIcon = { Icon(iconForUssdCategory(category), null) },
            )
        }
    }
}

/** A category tile opens the USSD library on that category. */
internal class UssdCodeClick(private val detail: MutableState<BundlesDetail?>) : (String) -> Unit {
    override fun invoke(category: String) {
        // Setting this state makes BundlesScreen recompose into the USSD screen opened on the
        // tapped category.
        detail.value = BundlesDetail.Ussd(category)
    }
}

@Composable
internal fun VendorCarousel(vendors: List<Vendor>) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Items are addressed by index without keys, and VendorHubItem supplies the content for
        // each position.
        items(vendors.size, itemContent = VendorHubItem(vendors).content)
    }
}

/** The vendor comparison grid. */
@Composable
internal fun VendorsScreen(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // Fetches again each time this screen enters composition and shows the defaults until the
    // fetch finishes.
    val vendors by produceState(VendorDirectory.defaults) { value = withContext(Dispatchers.IO) { VendorDirectory.fetch() } }
    Scaffold(topBar = { HushTopBar("Trusted vendors", onBack = onBack) }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(vendors.size, itemContent = VendorHubItem(vendors).content)
        }
    }
}

@Composable
internal fun VendorHubCard(v: Vendor) {
    val ctx = LocalContext.current
    Tile(Modifier.width(260.dp)) {
        Text(v.name, style = MaterialTheme.typography.titleMedium)
        Text(v.note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row {
            TextButton(onClick = OpenWebAction(ctx, v)) { Text("Website") }
            // The Play button only appears when the vendor has a Play id.
            if (v.playId != null) TextButton(onClick = OpenPlayAction(ctx, v)) { Text("Play Store") }
        }
    }
}

/** Opens the vendor's Play listing, or a Play search for [name] when it has none. */
internal fun openPlay(ctx: Context, playId: String?, name: String) {
    // Builds one query that both the market link and the web fallback use. Without a Play id, the
    // name is URL-encoded into a search, so spaces become %20.
    val q = if (playId != null) "details?id=$playId" else "search?q=" + Uri.encode(name)
    // If no app handles the market scheme, the launch throws and the same query opens as a web
    // page instead. The new-task flag lets a non-Activity context start the activity.
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://$q")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { openWeb(ctx, "https://play.google.com/store/apps/$q") }
}

internal fun openWeb(ctx: Context, url: String) {
    // Any launch failure, such as having no browser, is caught and ignored, so the tap does
    // nothing.
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
