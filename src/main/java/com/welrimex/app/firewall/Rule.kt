package com.welrimex.app.firewall

/**
 * A single recurring block rule: "block [pkg] on mobile and/or Wi-Fi during a
 * time window, on certain days".
 *
 * [window] == null means "block whenever on any selected network, no time
 * limit".
 */
data class Rule(
    val pkg: String,
    val onMobile: Boolean = true,
    val onWifi: Boolean = false,
    /** null = block whenever on a selected network, no time window. */
    val window: TimeWindow? = null,
)
