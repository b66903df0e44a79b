/*
 * Shows the privacy screen as a top bar over a pill tab strip, with one of three bodies below it.
 * A locally remembered index is the only state: PillTabs reports taps through onSelect, that
 * updates the index, and the resulting recomposition swaps the body.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.PillTabs

/** Privacy tab: a sub-tab strip switching between Scan, Firewall and Activity. */
@Composable
fun PrivacyScreen(onBack: (() -> Unit)? = null) {
    // Selected tab index, starting at Scan. It survives recomposition but, being plain remember,
    // resets on configuration changes.
    var sub by remember { mutableIntStateOf(0) }
    val tabs = listOf("Scan", "Firewall", "Activity")
    Scaffold(topBar = { HushTopBar("Privacy", onBack) }) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // Horizontal padding lines the strip up with the body, and the inner Scaffold padding
            // keeps it clear of the top bar.
            PillTabs(tabs, sub, onSelect = { sub = it }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
            // Branch indexes must follow the order of tabs; any index other than 0 or 1 shows
            // ActivityBody.
            when (sub) {
                0 -> ScanBody()
                1 -> FirewallBody()
                else -> ActivityBody()
            }
        }
    }
}
