/*
 * Row content that labels a SIM by its one-based slot and then its name, so slot 0 renders as SIM
 * 1.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrimex.app.data.SimCard

internal class SimLabelContent(
    private val sim: SimCard,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text("SIM ${sim.slot + 1}  ·  ${sim.name}")
    }
}
