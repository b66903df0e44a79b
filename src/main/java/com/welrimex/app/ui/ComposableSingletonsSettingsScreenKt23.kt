package com.welrimex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.welrimex.app.nearby.NearbyController
import com.welrimex.app.nearby.NearbyPrefs
import com.welrimex.app.nearby.RadioMode
import com.welrimex.app.ui.components.SegmentedToggle
import com.welrimex.app.ui.components.Tile

// ───────────────────────────────────────────────────────────────────────────
// RADIOS — choose which transport Nearby uses (Both / Bluetooth / Wi-Fi).
// ───────────────────────────────────────────────────────────────────────────
object ComposableSingletonsSettingsScreenKt23 {
    /**
     * The initial mode is read from NearbyPrefs once and kept by remember, so changes made
     * elsewhere while this is shown are not picked up.
     */
    val lambda_5: @Composable LazyItemScope.() -> Unit = {
        val context = LocalContext.current
        var radio by remember { mutableStateOf(NearbyPrefs.radioMode(context)) }

        Tile(highlight = true) {
            Text("Nearby radios", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(
                "How Nearby finds people. Bluetooth needs no Wi-Fi; Wi-Fi is faster on the same network. " +
                    "Using one radio saves battery and shows less presence.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Label order must match both index mappings below: Both 0, Bluetooth 1, Wi-Fi 2.
            val modes = listOf("Both", "Bluetooth", "Wi-Fi")
            // Exhaustive over RadioMode, so a new mode will not compile here until it gets an
            // index.
            val idx = when (radio) {
                RadioMode.BOTH -> 0
                RadioMode.BLUETOOTH -> 1
                RadioMode.WIFI -> 2
            }
            // Each selection is saved to NearbyPrefs before applyRadioMode, which receives only
            // the context.
            SegmentedToggle(
                options = modes,
                selectedIndex = idx,
                onSelect = { sel ->
                    radio = when (sel) {
                        // Any index other than 1 or 2 falls back to BOTH.
                        1 -> RadioMode.BLUETOOTH
                        2 -> RadioMode.WIFI
                        else -> RadioMode.BOTH
                    }
                    NearbyPrefs.setRadioMode(context, radio)
                    NearbyController.applyRadioMode(context)
                },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
