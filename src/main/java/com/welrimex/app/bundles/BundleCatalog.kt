package com.welrimex.app.bundles

/** Static bundle catalog plus the logic to surface the best value for a carrier. */
object BundleCatalog {

    val all: List<Bundle> = listOf(
        // MTN
        Bundle("MTN", "1.5 GB · 30d", 1.5, 30, 1000),
        Bundle("MTN", "6 GB · 30d", 6.0, 30, 2500),
        Bundle("MTN", "20 GB · 30d", 20.0, 30, 5500),
        Bundle("MTN", "120 GB · 30d", 120.0, 30, 20000),

        // Airtel
        Bundle("Airtel", "2 GB · 30d", 2.0, 30, 1200),
        Bundle("Airtel", "8 GB · 30d", 8.0, 30, 3000),
        Bundle("Airtel", "18 GB · 30d", 18.0, 30, 5000),
        Bundle("Airtel", "100 GB · 30d", 100.0, 30, 20000),

        // Glo
        Bundle("Glo", "2.9 GB · 30d", 2.9, 30, 1000),
        Bundle("Glo", "10 GB · 30d", 10.0, 30, 3000),
        Bundle("Glo", "29 GB · 30d", 29.0, 30, 8000),

        // 9mobile
        Bundle("9mobile", "1.5 GB · 30d", 1.5, 30, 1000),
        Bundle("9mobile", "7 GB · 30d", 7.0, 30, 2500),
        Bundle("9mobile", "40 GB · 30d", 40.0, 30, 10000),
    )

    /**
     * Map a carrier name (e.g. "MTN", "GLO", "Airtel", "9mobile") to our
     * catalog key. Case insensitive; returns null when we don't recognize the
     * carrier.
     */
    fun networkOf(carrier: String?): String? {
        val c = carrier?.lowercase() ?: return null
        // Substring checks, so names like "MTN NG" or "Globacom" still map; the first matching
        // branch wins.
        return when {
            "mtn" in c -> "MTN"
            "airtel" in c -> "Airtel"
            "glo" in c -> "Glo"
            "9mobile" in c || "etisalat" in c -> "9mobile"
            else -> null
        }
    }

    /**
     * Bundles for the user's carrier, sorted cheapest-per-GB first. When the
     * carrier isn't recognized, returns the full catalog.
     */
    fun forCarrier(carrier: String?): List<Bundle> {
        val network = networkOf(carrier)
        // An unrecognized carrier gets every network ranked together.
        val base = if (network == null) all else all.filter { it.network == network }
        // sortedBy is stable, so equal per-GB prices keep catalog order. MTN 6 GB at 2500 is about
        // 417 per GB and ranks ahead of 1.5 GB at 1000, about 667.
        return base.sortedBy { it.pricePerGb }
    }
}
