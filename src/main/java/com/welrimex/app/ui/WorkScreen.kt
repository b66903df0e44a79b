package com.welrimex.app.ui

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import com.welrimex.app.join.PortraitCaptureActivity
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.work.WorkApi
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

    // Read synchronously as a starting value; reload() overwrites it once the refresh completes.
    val enrolled = remember { mutableStateOf(WorkApi.isEnrolled(ctx)) }
    val locked = remember { mutableStateOf(false) }
    // User-facing labels of the work-capped packages on this device, resolved in reload().
    val cappedLabels = remember { mutableStateOf<List<String>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val codeInput = remember { mutableStateOf("") }

    // QR scanner pre-fills the join field from an org join QR.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result.contents
        // Null contents means the scan was cancelled or backed out of, so no toast is shown.
        if (contents == null) return@rememberLauncherForActivityResult
        val target = JoinLink.parse(contents)
        if (target != null && JoinLink.isOrgType(target.type)) {
            codeInput.value = target.code
        } else {
            Toast.makeText(ctx, "That QR isn’t a work join code.", Toast.LENGTH_SHORT).show()
        }
    }

    fun launchScan() {
        val options = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("Point at the work join QR")
            setBeepEnabled(false)
            setOrientationLocked(false)
            // The scan uses this capture activity in place of the library's default one.
            setCaptureActivity(PortraitCaptureActivity::class.java)
        }
        scanLauncher.launch(options)
    }

    // Consume a cold-start org join deep link.
    val pending = PendingJoin.target
    // Keyed on the pending target so a deep link that arrives while this screen is open is picked
    // up too. The target is read again inside the effect, and only org-type targets are consumed,
    // so any other kind stays pending for the screen that handles it.
    LaunchedEffect(pending) {
        val t = PendingJoin.target
        if (t != null && JoinLink.isOrgType(t.type)) {
            PendingJoin.consume()
            codeInput.value = t.code
        }
    }

    // Order matters: refresh runs first on IO so that the enrolled, locked and capped reads below
    // see the refreshed state rather than the previous one.
    suspend fun reload() {
        withContext(Dispatchers.IO) { WorkApi.refresh(ctx) }
        enrolled.value = WorkApi.isEnrolled(ctx)
        locked.value = WorkApi.isLocked(ctx)
        // Resolve each capped package id to the app's user-facing label, off the
        // main thread; fall back to the raw id if the app isn't installed.
        cappedLabels.value = withContext(Dispatchers.IO) {
            val pm = ctx.packageManager
            // Each label lookup is done one by one, so a package that isn't installed falls back
            // to its raw id and the remaining packages are still resolved.
            WorkApi.cappedPackages(ctx).map { pkg ->
                runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }
                    .getOrDefault(pkg)
            }
        }
        // Loading is cleared only here and never set back to true, so the placeholder shows until
        // the first reload and later reloads keep the list on screen.
        loading.value = false
    }
    LaunchedEffect(Unit) { reload() }

    // Null or blank messages produce no toast.
    fun message(msg: String?) {
        if (!msg.isNullOrBlank()) Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
    }

    Scaffold(topBar = { HushTopBar("Work", onBack) }) { padding ->
        if (loading.value) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Loading…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Skips the list until the first reload finishes, so enrolled and locked reflect the
            // refreshed state before either branch is drawn.
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (!enrolled.value) {
                item {
                    InfoCard(
                        "Work join hub",
                        "Paste or scan the join code from your organisation to connect this " +
                            "device. This is opt-in and separate from your personal hub.",
                    )
                }
                item {
                    OutlinedTextField(
                        value = codeInput.value,
                        onValueChange = { codeInput.value = it },
                        label = { Text("Organisation code") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                item {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Disabled while a request is in flight or the field is blank, including
                        // whitespace-only input.
                        Button(
                            modifier = Modifier.weight(1f),
                            enabled = !busy.value && codeInput.value.isNotBlank(),
                            onClick = {
                                busy.value = true
                                scope.launch {
                                    // The code is trimmed before sending, while the field itself
                                    // keeps what was typed.
                                    val r = WorkApi.join(ctx, codeInput.value.trim(), "")
                                    // The input is cleared only on success, so a rejected code
                                    // stays in the field for editing.
                                    if (r.ok) codeInput.value = ""
                                    message(r.message)
                                    reload()
                                    // Busy is cleared after reload(), so both buttons stay
                                    // disabled until the screen shows the result of the join.
                                    busy.value = false
                                }
                            },
                        ) { Text(if (busy.value) "Joining…" else "Join organisation") }
                        OutlinedButton(
                            modifier = Modifier.weight(1f),
                            onClick = { launchScan() },
                        ) { Text("Scan work QR") }
                    }
                }
            } else {
                item {
                    StatusCard(
                        "Joined organisation",
                        "This device is connected to an organisation workspace.",
                        checked = true,
                    )
                }
                item {
                    // Only a live cap/block is shown as enabled; a joined workspace
                    // with nothing capped is not a warning.
                    WorkPill(
                        label = if (locked.value) "Personal apps capped" else "No work caps applied",
                        detail = if (locked.value) "Your organisation has capped this device"
                        else "Your organisation's work policy is currently off",
                        enabled = locked.value,
                    )
                }
                item { SectionLabel("Personal apps capped") }
                item {
                    // The capped list is shown only while locked. A locked device with no capped
                    // packages shows "None listed" rather than an empty card.
                    if (!locked.value) {
                        InfoCard(
                            "No personal apps capped",
                            "Your organisation has not capped any personal apps on this device.",
                        )
                    } else {
                        InfoCard(
                            "Personal apps your organisation capped",
                            "Usage caps for distracting personal apps are being enforced:",
                        ) {
                            if (cappedLabels.value.isEmpty()) {
                                BulletRow("None listed")
                            } else {
                                cappedLabels.value.forEach { BulletRow(it) }
                            }
                        }
                    }
                }
                item { SectionLabel("What your organisation can see") }
                // The empty body string leaves the bullets as the card's only content.
                item { InfoCard("Limits shown centrally", "", bullets = CAN_SEE) }
                item {
                    InfoCard(
                        "What can never reveal: personal data",
                        "",
                        bullets = CANNOT_SEE,
                        tone = WARN_RED,
                    )
                }
                item {
                    Text(
                        "Management can enforce coarse work-app governance, but it cannot read " +
                            "your private communications or personal browsing — enforced by the " +
                            "operating system, not just policy.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                item {
                    Button(
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                        ),
                        onClick = {
                            busy.value = true
                            scope.launch {
                                val r = WorkApi.leave(ctx)
                                message(r.message)
                                reload()
                                // Busy is reset only after reload(), so the leave button can't be
                                // pressed again before enrolled flips back to false.
                                busy.value = false
                            }
                        },
                    ) { Text(if (busy.value) "Working…" else "Leave organisation") }
                }
            }
        }
    }
}
