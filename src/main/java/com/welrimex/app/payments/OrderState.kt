/*
 * Snapshot of one order keyed by ref; every other field may be null, and reachable defaults to
 * true.
 */
package com.welrimex.app.payments

data class OrderState(
    val ref: String,
    val network: String? = null,
    val type: String? = null,
    val recipient: String? = null,
    val retailNgn: Int? = null,
    val status: String? = null,
    val paymentStatus: String? = null,
    val createdAt: Long? = null,
    val reachable: Boolean = true,
) {
    /**
     * Null, blank or "unpaid" mean unpaid; any other text counts as paid.
     */
    val isPaid: Boolean get() = !paymentStatus.isNullOrBlank() && paymentStatus != "unpaid"
    val isTerminal: Boolean get() =
        status == "completed" || status == "failed" || status == "refund" || status == "cancelled"
}
