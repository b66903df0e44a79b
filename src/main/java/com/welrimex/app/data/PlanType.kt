package com.welrimex.app.data

/** How a network is priced. */
enum class PlanType {
    PER_GB,        // priced per GB
    FLAT_MONTHLY,  // a fixed monthly price (e.g. Wi-Fi)
    /**
     * No network defaults to this; only a stored choice yields it.
     */
    UNMETERED,     // no per-GB cost tracked
}
