/*
 * Joins an organisation from a typed code, a scanned QR or a pending deep link, and shows what
 * central management can and cannot see. WorkScreen keeps its state in remembered MutableStates
 * and hands them to WorkScreenLazyColumnContent, WorkScreenTileContent and reloadWork. The scanner
 * and the pending link only fill codeInput. reloadWork refreshes WorkApi on the IO dispatcher,
 * then sets enrolled, locked and cappedLabels, and clears loading last. Until loading clears, the
 * Scaffold shows only a placeholder, and the list content is built only after that.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.text.font.FontWeight
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.welrimex.app.join.JoinLink
import com.welrimex.app.join.PendingJoin
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.SectionLabel
import com.welrimex.app.ui.components.Tile
import com.welrimex.app.work.WorkApi
import com.journeyapps.barcodescanner.ScanContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * WorkScreenTileContent uses OK_GREEN for an active policy and WARN_RED for a locked one; WARN_RED
 * also tints the bullets that list what is never revealed.
 */
private val OK_GREEN = Color(0xFF4CAF50)
private val WARN_RED = Color(0xFFE05252)

/** What an org (work) join centrally discloses — the honest limits. */
private val CAN_SEE = listOf(
    "Which work apps your organisation chose to cap",
    "Coarse work-app data totals (aggregate, not per-site)",
    "Whether the work policy is currently on",
)

/** What no enrollment can ever reveal, by design and OS. */
private val CANNOT_SEE = listOf(
    "Your personal apps, photos, files or contacts",
    "Your messages, chats or call history",
    "The websites or apps you use personally",
    "Your location",
)

/**
 * WorkScreen.
 *
 * Joins an organisation with an org code or QR, then reflects what central
 * management can and cannot see. Simple Compose, system material.
 */
@Composable
fun WorkScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Seeded synchronously so the first frame already has a value, then overwritten by reloadWork
    // once WorkApi has refreshed.
    val enrolled = remember { mutableStateOf(WorkApi.isEnrolled(ctx)) }
    // Stays false until reloadWork reads WorkApi.isLocked.
    val locked = remember { mutableStateOf(false) }
    // User-facing labels of the work-capped packages on this device, resolved in reload().
    val cappedLabels = remember { mutableStateOf<List<String>>(emptyList()) }
    // Starts true so the Scaffold shows only "Loading…" until reloadWork finishes.
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    // Filled by the QR callback or the pending deep link, and passed to the list content with busy
    // and scope.
    val codeInput = remember { mutableStateOf("") }

    // QR scanner pre-fills the join field from an org join QR.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result.contents
        // A null result (for example a cancelled scan) ends the callback without a toast.
        if (contents == null) return@rememberLauncherForActivityResult
        val target = JoinLink.parse(contents)
        // Only a parsed org-type target fills the field; unparsable text or any other join type
        // gets the toast instead.
        if (target != null && JoinLink.isOrgType(target.type)) {
            codeInput.value = target.code
        } else {
            Toast.makeText(ctx, "That QR isn’t a work join code.", Toast.LENGTH_SHORT).show()
        }
    }

    // Consume a cold-start org join deep link.
    val pending = PendingJoin.target
    // Keyed on the target seen at composition, so the effect runs again when it changes; the body
    // re-reads PendingJoin.target to act on the current value.
    LaunchedEffect(pending) {
        val t = PendingJoin.target
        // Non-org targets are not consumed, so they stay in PendingJoin.
        if (t != null && JoinLink.isOrgType(t.type)) {
            PendingJoin.consume()
            codeInput.value = t.code
        }
    }

    // Runs once when the screen enters composition; later recompositions do not reload.
    LaunchedEffect(Unit) { reloadWork(ctx, enrolled, locked, cappedLabels, loading) }

    Scaffold(topBar = { HushTopBar("Work", onBack) }) { padding ->
        if (loading.value) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Loading…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Leaving the Scaffold content lambda early skips the list entirely while loading.
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = WorkScreenLazyColumnContent(enrolled, codeInput, busy, scope, ctx, locked, cappedLabels, loading, scanLauncher),
        )
    }
}

/**
 * The order matters: refresh first, so the reads below see fresh data, and clear loading last, so
 * the list never renders half-filled state. loading is never set back to true here.
 */
suspend fun reloadWork(ctx: Context, enrolled: MutableState<Boolean>, locked: MutableState<Boolean>, cappedLabels: MutableState<List<String>>, loading: MutableState<Boolean>) {
    withContext(Dispatchers.IO) { WorkApi.refresh(ctx) }
    enrolled.value = WorkApi.isEnrolled(ctx)
    locked.value = WorkApi.isLocked(ctx)
    // Resolve each capped package id to the app's user-facing label, off the
    // main thread; fall back to the raw id if the app isn't installed.
    cappedLabels.value = withContext(Dispatchers.IO) {
        val pm = ctx.packageManager
        // The list keeps the order and duplicates of cappedPackages. If a package is not
        // installed, getApplicationInfo throws; runCatching then yields the raw id, so
        // "com.example.x" is shown as is.
        WorkApi.cappedPackages(ctx).map { pkg ->
            runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }
                .getOrDefault(pkg)
        }
    }
    loading.value = false
}

fun showToast(ctx: Context, msg: String?) {
    // Null, empty and whitespace-only messages are silently skipped.
    if (!msg.isNullOrBlank()) Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}

/** The work list's fixed items. */
internal object ComposableSingletonsWorkScreenKt {
    val headerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }
    val lockedNoticeItem: @Composable LazyItemScope.() -> Unit = {
        WorkPill(
            label = "Personal apps capped",
            detail = "Your organisation has capped this device",
            enabled = true,
        )
    }
    val firstInfoItem: @Composable LazyItemScope.() -> Unit = { SectionLabel("What your organisation can see") }
    /**
     * The empty body turns into no description at all through ifBlank in InfoCard.
     */
    val secondInfoItem: @Composable LazyItemScope.() -> Unit = { InfoCard("Limits shown centrally", "", bullets = CAN_SEE) }
    val thirdInfoItem: @Composable LazyItemScope.() -> Unit = {
        InfoCard(
            "What can never reveal: personal data",
            "",
            bullets = CANNOT_SEE,
            tone = WARN_RED,
        )
    }
    val fourthInfoItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Management can enforce coarse work-app governance, but it cannot read " +
                "your private communications or personal browsing — enforced by the " +
                "operating system, not just policy.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
    val footerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
}

@Composable
private fun InfoCard(title: String, body: String, bullets: List<String> = emptyList(), tone: Color? = null) {
    // A blank body becomes null, so Tile gets no description line.
    Tile(title = title, description = body.ifBlank { null }) {
        bullets.forEach { BulletRow(it, tone) }
    }
}

@Composable
private fun BulletRow(text: String, tone: Color? = null) {
    // With a null tone, the bullet falls back to the theme's onSurface colour.
    Text("•  $text", style = MaterialTheme.typography.bodyMedium, color = tone ?: MaterialTheme.colorScheme.onSurface)
}

@Composable
private fun WorkPill(label: String, detail: String, enabled: Boolean) {
    // enabled only switches Tile's highlight; the content slot is empty.
    Tile(title = label, description = detail, highlight = enabled) {}
}

/**
 * Reads both states during composition, so the tile recomposes when reloadWork updates them.
 */
class WorkScreenTileContent(
    private val locked: MutableState<Boolean>,
    private val cappedLabels: MutableState<List<String>>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            if (locked.value) "Work policy · locked" else "Work policy active",
            color = if (locked.value) WARN_RED else OK_GREEN,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        // An empty list reads as "no caps yet" whether or not the policy is locked.
        if (cappedLabels.value.isEmpty()) {
            Text(
                "Your organisation hasn't capped any apps yet.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            val n = cappedLabels.value.size
            // The plural suffix follows n: with n = 1 and not locked it reads "1 work app capped
            // by your organisation:", and with n = 3 and locked it reads "All 3 work apps blocked
            // on this phone:".
            Text(
                if (locked.value) "All $n work app${if (n != 1) "s" else ""} blocked on this phone:"
                else "$n work app${if (n != 1) "s" else ""} capped by your organisation:",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Labels are already resolved by reloadWork, so raw ids appear here only for apps that
            // were not installed.
            cappedLabels.value.forEach { label ->
                Text("•  $label", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
