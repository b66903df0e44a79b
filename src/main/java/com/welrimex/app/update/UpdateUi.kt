package com.welrimex.app.update

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.welrimex.app.ui.InstallButtonLabel
import com.welrimex.app.ui.InstallUpdateAction

/** The update offer: install now, or "Later" unless the update is mandatory. */
@Composable
fun UpdateDialog(u: UpdateChecker.UpdateInfo, onLater: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val installing = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!u.mandatory) onLater() },
        title = { Text("Update available: v${u.versionName}") },
        text = { Text(status.value.ifEmpty { u.changelog }) },
        confirmButton = {
            Button(onClick = InstallUpdateAction(scope, installing, context, u, status), enabled = !installing.value) {
                with(InstallButtonLabel(u, installing)) { Content() }
            }
        },
        dismissButton = { if (!u.mandatory) TextButton(onClick = onLater, content = `ComposableSingletons$UpdateUiKt`.laterLabel) },
    )
}
