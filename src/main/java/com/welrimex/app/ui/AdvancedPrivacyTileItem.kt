/*
 * Renders an outlined tile where the user types a domain and saves it as a block or allow rule.
 * The caller owns the typed text in host. Both buttons are enabled only when the normalized input
 * contains a dot. Each save writes through FirewallPrefs, clears the field, then passes both
 * rule-set states to reload.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrimex.app.firewall.FirewallPrefs
import com.welrimex.app.firewall.HostRules
import com.welrimex.app.ui.components.Tile

// Tile for adding a block or allow rule for a single domain.
@Composable
internal fun LazyItemScope.AdvancedPrivacyTileItem(
    host: MutableState<String>,
    context: Context,
    blocks: MutableState<Set<String>>,
    allows: MutableState<Set<String>>,
) {
                            Tile(outlined = true, spacing = 8.dp) {
                                Text(
                                    "Block a chatty ad/tracker domain, or force-allow one an over-eager blocklist caught. " +
                                        "A rule covers the domain and its subdomains.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // The field is controlled: each keystroke writes host.value, which
                                // recomposes this item and re-runs the validity check below.
                                OutlinedTextField(
                                    value = host.value,
                                    onValueChange = {
                                        host.value = it
                                    },
                                    label = { Text("Domain (e.g. metrics.example.com)") },
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                // The dot test runs on the normalized form, but the saves below
                                // pass the raw host.value.
                                val valid = HostRules.normalize(host.value).contains('.')
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // The rule is stored before the field is cleared, because the
                                    // handler reads host.value. Reversing the order would store an
                                    // empty string. reload runs after the write.
                                    Button(onClick = {
                                        FirewallPrefs.addHostBlock(context, host.value)
                                        host.value = ""
                                        reload(context, blocks, allows)
                                    }, enabled = valid) { Text("Always block") }
                                    // Same sequence as the block button, but it records an allow
                                    // rule.
                                    OutlinedButton(onClick = {
                                        FirewallPrefs.addHostAllow(context, host.value)
                                        host.value = ""
                                        reload(context, blocks, allows)
                                    }, enabled = valid) { Text("Never block") }
                                }
                                // The error shows only for non-blank text that fails the check. An
                                // empty field shows no error, even though both buttons stay
                                // disabled.
                                if (host.value.isNotBlank() && !valid) {
                                    Text(
                                        "Enter a valid domain.",
                                        color = MaterialTheme.colorScheme.error,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
}
