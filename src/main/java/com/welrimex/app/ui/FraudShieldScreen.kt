/*
 * Builds the Fraud Shield screen in Compose: a top bar over a lazy list whose items come from
 * FraudShieldLazyContent, which receives the state holders created here. On first composition one
 * effect loads threat intel through fetchThreatIntel, syncs entitlements and re-reads the unlock
 * flag, all with IO work kept off the main thread. A second effect, keyed on the unlock flag and
 * intel, checks the initial text once both are ready. runCheck starts a check only when intel is
 * loaded and input is non-blank, and writes the verdicts back into shared state. VerdictRow and
 * AppFindingRow map each Risk to a colour and label.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrimex.app.entitlement.Entitlement
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.fraudshield.AppFinding
import com.welrimex.fraudshield.LinkVerdict
import com.welrimex.fraudshield.Risk
import com.welrimex.fraudshield.ThreatIntel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val DANGER = Color(0xFFE05252)
private val CAUTION = Color(0xFFE0A52E)
/**
 * DANGER and CAUTION stay private to this file, while OKGREEN is internal so other code in the
 * module can reuse the same green.
 */
internal val OKGREEN = Color(0xFF4FC37A)

@Composable
fun FraudShieldScreen(onBack: (() -> Unit)? = null, initialText: String = "") {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read synchronously so an already unlocked feature shows at once, and the first effect
    // re-reads it after syncing.
    val unlocked = remember { mutableStateOf(Entitlement.isUnlocked(ctx, "fraud_shield")) }
    val intel = remember { mutableStateOf<ThreatIntel?>(null) }
    val input = remember { mutableStateOf(initialText) }
    // Null means no check has run yet, which is not the same as an empty result list, and the
    // auto-check effect depends on that difference.
    val verdicts = remember { mutableStateOf<List<LinkVerdict>?>(null) }
    val checking = remember { mutableStateOf(false) }
    // Null means the apps have not been scanned yet.
    val apps = remember { mutableStateOf<List<AppFinding>?>(null) }
    val scanningApps = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Load threat intel, run the background step, then refresh the unlock state.
        intel.value = withContext(Dispatchers.IO, fetchThreatIntel)
        // The sync must finish before the next line reads the flag, or the old value would be
        // read.
        withContext(Dispatchers.IO) { syncEntitlements(ctx) }
        unlocked.value = Entitlement.isUnlocked(ctx, "fraud_shield")
    }

    // If opened with text to check, verify it once intel is loaded and the feature is unlocked.
    LaunchedEffect(unlocked.value, intel.value) {
        // The null check on verdicts stops a repeat check when a key changes again after results
        // have arrived.
        if (unlocked.value && intel.value != null && initialText.isNotBlank() && verdicts.value == null) {
            // The remembered scope is passed in, so the launched check is not cancelled when this
            // effect restarts on a key change.
            runCheck(scope, intel, input, checking, ctx, verdicts)
        }
    }

    Scaffold(topBar = { HushTopBar("Fraud Shield", onBack) }) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // FraudShieldLazyContent returns a function that is called with this LazyListScope to
            // add the list items.
            FraudShieldLazyContent(unlocked, input, checking, scope, intel, ctx, verdicts, scanningApps, apps)(this)
        }
    }
}

internal fun runCheck(
    scope: CoroutineScope,
    intel: MutableState<ThreatIntel?>,
    input: MutableState<String>,
    checking: MutableState<Boolean>,
    ctx: Context,
    verdicts: MutableState<List<LinkVerdict>?>,
) {
    // Calls made before intel has loaded do nothing.
    val ti = intel.value ?: return
    // The text is captured before the launch, so edits made during the check don't change what is
    // checked.
    val text = input.value
    if (text.isBlank()) return
    // The checking flag is set before the coroutine starts and is cleared only after the verdicts
    // are written.
    checking.value = true
    scope.launch {
        verdicts.value = withContext(Dispatchers.IO, checkTextVerdict(ctx, text, ti))
        checking.value = false
    }
}

@Composable
internal fun VerdictRow(v: LinkVerdict) {
    // For example, Risk.SUSPICIOUS gives the CAUTION colour with the orange label.
    val (color, label) = when (v.risk) {
        Risk.DANGER -> DANGER to "🔴 Dangerous"
        Risk.SUSPICIOUS -> CAUTION to "🟠 Suspicious"
        Risk.SAFE -> OKGREEN to "🟢 No red flags"
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Text(v.host, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        // Each reason gets its own bullet line, and with no reasons only the label and host show.
        v.reasons.forEach {
            Text("• $it", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun AppFindingRow(f: AppFinding) {
    // Any risk other than DANGER, SAFE included, is drawn in CAUTION with the orange tag.
    val color = if (f.risk == Risk.DANGER) DANGER else CAUTION
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        val tag = if (f.risk == Risk.DANGER) "🔴" else "🟠"
        Text("$tag ${f.label}", color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Text(f.pkg, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text(f.reason, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun FraudShieldHeader() {
    Text("Check a link, an SMS or your banking apps before you trust them.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}

@Composable
internal fun FraudShieldFooter() {
    Text("Advisory only: no check can promise a link or app is safe. Your bank will never ask for your PIN or OTP.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(bottom = 24.dp))
}
