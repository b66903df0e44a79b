package com.welrimex.app.payments

/**
 * What a checkout call hands back. It counts as a success when both the
 * reference and the authorization URL are present.
 */
data class CheckoutResult(
    val ref: String? = null,
    val authorizationUrl: String? = null,
    val accessCode: String? = null,
    val amountNgn: Int? = null,
    val network: String? = null,
    val type: String? = null,
    val error: String? = null,
) {
    /**
     * Blank strings count as absent. A set error does not block success.
     */
    val isSuccess: Boolean get() = !ref.isNullOrBlank() && !authorizationUrl.isNullOrBlank()
}
