/*
 * One priced plan: network, type, optional size and days, and two codes.
 */
package com.welrimex.app.payments

data class Plan(
    val network: String,
    val type: String,
    val label: String,
    val sizeGb: Double?,
    val days: Int?,
    val priceNgn: Int,
    val providerCode: String,
    val packageCode: String,
)
