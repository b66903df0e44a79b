package com.welrimex.app.payments

/** The request body of a checkout call. */
data class CheckoutRequest(
    val network: String,
    val type: String,
    val recipient: String,
    val packageCode: String? = null,
    val amount: Int? = null,
    val email: String? = null,
)
