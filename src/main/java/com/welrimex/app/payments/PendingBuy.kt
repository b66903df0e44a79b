/*
 * A single process-wide slot, observable by Compose, that a caller fills with set and a later
 * reader empties with consume.
 */
package com.welrimex.app.payments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds a network + package request until it is consumed once. */
object PendingBuy {
    data class Req(val network: String, val packageCode: String)
    var req: Req? by mutableStateOf(null)
        private set

    fun set(network: String, packageCode: String) {
        // Blank input leaves any earlier request in place.
        if (network.isNotBlank() && packageCode.isNotBlank()) req = Req(network, packageCode)
    }

    fun consume(): Req? = req.also { req = null }
}
