/*
 * Lays out the sign-in form in a column: a heading, an explanation, email and voucher fields, an
 * optional error line, the sign-in button and a note for users without a voucher. All input and
 * status live in the MutableState holders passed in. When the change handlers or LoginSignInClick
 * write to them, the fields, error text and button recompose.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.LoginTileContent(
    email: MutableState<String>,
    voucher: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    onSignedIn: () -> Unit,
    context: Context,
) {
    Text("Manage your organisations", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    Text(
        "Sign in with your organisation email and the voucher code you were given to manage seats, policy and billing — the same as the web portal.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
    )
    // remember creates this handler once and reuses it across recompositions instead of allocating
    // one each time.
    OutlinedTextField(value = email.value, onValueChange = remember { LoginEmailChanged(email) }, modifier = Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
    OutlinedTextField(value = voucher.value, onValueChange = remember { LoginVoucherChanged(voucher) }, modifier = Modifier.fillMaxWidth(), label = { Text("Voucher code") }, singleLine = true)
    // The error line is shown only while error holds a message; null hides it.
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    // Example: email "a@b" with a voucher of only spaces counts as blank and disables the button;
    // so does any input while busy is true.
    val enabled = email.value.isNotBlank() && voucher.value.isNotBlank() && !busy.value
    // A new click handler is built on every recomposition; it captures the holders rather than
    // their current values.
    Button(
        onClick = LoginSignInClick(scope, busy, error, onSignedIn, context, email, voucher),
        modifier = Modifier.fillMaxWidth(), enabled = enabled,
    ) { SignInButtonLabel(busy = busy.value) }
    Text(
        "No voucher yet? Get access at vendor.example/portal on the web.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
    )
}
