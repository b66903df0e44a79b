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
        val ssimm = sim
        // slot is zero-based, so slot 0 is shown as SIM 1.
        Text("SIM ${ssimm.slot + 1}  ·  ${ssimm.name}")
    }
}
