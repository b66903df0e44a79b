/*
 * Models each payment stage as a closed set; order-bearing stages carry the PendingOrder, Done
 * adds its OrderState, Failed a message.
 */
package com.welrimex.app.ui

import com.welrimex.app.payments.OrderState

internal sealed interface PayPhase {
    data object Idle : PayPhase
    data object Starting : PayPhase
    data class Awaiting(val order: PendingOrder) : PayPhase
    data class Polling(val order: PendingOrder) : PayPhase
    data class Done(val order: PendingOrder, val state: OrderState) : PayPhase
    data class Failed(val message: String) : PayPhase
}
