/*
 * Three scan phases; only Done carries a ScanResult.
 */
package com.welrimex.app.ui

import com.welrimex.app.scan.ScanResult

sealed interface ScanState {
    data object Idle : ScanState
    data object Running : ScanState
    data class Done(val result: ScanResult) : ScanState
}
