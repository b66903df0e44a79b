/*
 * Shows a form for joining a household: a nickname field, a button that opens a QR scanner through
 * the given launcher, a code field and a join button. Joining runs HouseholdApi.join on the IO
 * dispatcher. On success it saves the household and nickname and calls refresh; on failure it
 * shows an error. All state comes from caller-owned MutableState holders, and scan results arrive
 * through the launcher's callback, not here.
 */
package com.welrimex.app.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.welrimex.app.household.HouseholdApi
import com.welrimex.app.household.HouseholdPrefs
import com.welrimex.app.household.Roster
import com.welrimex.app.join.PortraitCaptureActivity
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ColumnScope.JoinPanel(
    nickname: MutableState<String>,
    scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    error: MutableState<String?>,
    context: android.content.Context,
    loading: MutableState<Boolean>,
    roster: MutableState<Roster?>,
    inHousehold: MutableState<Boolean>
) {
    Text("Join a household", style = MaterialTheme.typography.titleMedium)
    Text(
        "Got a code from a family member? Scan their QR — or enter the code to link your line (you choose to share — revocable anytime).",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    OutlinedTextField(value = nickname.value, onValueChange = JoinNicknameHandler(nickname), label = { Text("Your nickname") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedButton(onClick = {
        val opts = ScanOptions().apply {
            setPrompt("Scan the code from your family member")
            setBeepEnabled(false)
            setOrientationLocked(true)
            setCaptureActivity(PortraitCaptureActivity::class.java)
        }
        scanLauncher.launch(opts)
    }, modifier = Modifier.fillMaxWidth()) { Text("Scan code") }
    // Typed input is upper-cased and cut to 12 characters, so "ab12cd" becomes "AB12CD" and pasted
    // text keeps only its first 12 characters.
    OutlinedTextField(value = code.value, onValueChange = { code.value = it.uppercase().take(12) }, label = { Text("Or type the code") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    // Join is allowed only when no request is running, the nickname has non-blank text and the
    // code has at least 4 characters.
    val canJoin = !busy.value && nickname.value.isNotBlank() && code.value.length >= 4
    Button(onClick = {
        busy.value = true; error.value = null
        scope.launch {
            val res = withContext(Dispatchers.IO) { HouseholdApi.join(context, code.value, nickname.value) }
            // Busy is reset before the result is checked, so success and failure both re-enable
            // the button.
            busy.value = false
            // Both ok and a non-null householdId are needed, so an ok result with no id shows the
            // error, or "Couldn't join." when the error is null.
            if (res.ok && res.householdId != null) {
                HouseholdPrefs.setHousehold(context, res.householdId, false)
                HouseholdPrefs.setNickname(context, nickname.value)
                refresh(loading, context, roster, inHousehold)
            } else error.value = res.error ?: "Couldn't join."
        }
    }, enabled = canJoin, modifier = Modifier.fillMaxWidth()) { Text(if (busy.value) "Joining…" else "Join with code") }
    error.value?.let { Text(it, color = OVER, style = MaterialTheme.typography.bodySmall) }
}
