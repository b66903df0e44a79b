/*
 * Shows a card where the user joins a work policy, either by typing a code or by scanning one, and
 * defines the function that starts the scanner. Typed text is stored upper-cased in codeInput. The
 * Join button sets busy and calls WorkApi.enroll on the IO dispatcher. On success it clears the
 * input, shows a toast and calls reloadWork; on failure it shows the returned error. All state
 * lives in MutableState holders owned by the caller, so every change made here is visible to the
 * caller.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrimex.app.ui.components.Tile
import com.welrimex.app.join.PortraitCaptureActivity
import com.welrimex.app.work.WorkApi
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The caller owns every state holder, including enrolled, locked, cappedLabels and loading, which
 * are handed to reloadWork after a successful join.
 */
@Composable
internal fun WorkEnrollItem(
    codeInput: MutableState<String>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    enrolled: MutableState<Boolean>,
    locked: MutableState<Boolean>,
    cappedLabels: MutableState<List<String>>,
    loading: MutableState<Boolean>,
    scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
) {
    Tile(spacing = 8.dp) {
        Text("Join a work policy", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(
            "If your employer uses Welrimex to manage work data, enter the code they gave you. " +
                "You'll be able to see exactly what they can and can't observe — and you can leave any time.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = codeInput.value,
            // Codes are entered case-insensitively and stored upper-case
            onValueChange = { codeInput.value = it.uppercase() },
            label = { Text("Work code") },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        Button(
            onClick = {
                busy.value = true
                scope.launch {
                    // Trimming here means surrounding spaces never reach enroll, while the field
                    // keeps them. Once enroll returns, the code below runs back on the scope's
                    // context.
                    val r = withContext(Dispatchers.IO) { WorkApi.enroll(context, codeInput.value.trim()) }
                    if (r.ok) {
                        // An empty input also keeps Join disabled, because enabled needs non-blank
                        // text.
                        codeInput.value = ""
                        showToast(context, "Joined your work policy")
                        reloadWork(context, enrolled, locked, cappedLabels, loading)
                    } else {
                        showToast(context, r.error)
                    }
                    // This runs on both the success and the error path, so the button is enabled
                    // again either way.
                    busy.value = false
                }
            },
            enabled = codeInput.value.isNotBlank() && !busy.value,
        ) { Text(if (busy.value) "Joining…" else "Join") }
        OutlinedButton(onClick = ScanButtonHandler(scanLauncher), modifier = Modifier.fillMaxWidth()) {
            Text("Scan the code instead")
        }
    }
}

/**
 * Starts the given launcher with a prompt and the portrait capture activity. The scan result goes
 * to whatever callback the launcher was registered with.
 */
internal fun launchScan(launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>) {
    launcher.launch(ScanOptions().setPrompt("Scan your work policy code").setCaptureActivity(PortraitCaptureActivity::class.java))
}
