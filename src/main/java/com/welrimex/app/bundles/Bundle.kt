package com.welrimex.app.bundles

/**
 * A single data bundle on offer for a network.
 *
 * Prices are Naira figures for a 30-day bundle per tier.
 */
data class Bundle(
    val network: String,
    val label: String,
    val volumeGb: Double,
    val days: Int,
    val priceNgn: Int,
) {
    /** Naira per GB — the metric the cheapest-per-GB ranking sorts by. */
    val pricePerGb: Double
        get() = if (volumeGb > 0) priceNgn / volumeGb else Double.MAX_VALUE
}
