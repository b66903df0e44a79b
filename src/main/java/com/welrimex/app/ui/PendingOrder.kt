package com.welrimex.app.ui

/**
 * One in-flight payment ref plus the context needed to show a meaningful outcome.
 */
internal data class PendingOrder(
    val ref: String,
    val networkLabel: String,
    val productLabel: String,
    val recipient: String,
    val amountNgn: Int?,
)
