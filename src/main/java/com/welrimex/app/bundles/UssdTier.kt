package com.welrimex.app.bundles

/** USSD tier, serialized by its [wire] name; unknown names fall back to TIER1. */
enum class UssdTier(val wire: String) {
    TIER1("tier1"), TIER2("tier2"), TIER3("tier3");

    companion object {
        /**
         * Unrecognised wire names map to TIER1 instead of throwing.
         */
        fun from(s: String): UssdTier = entries.firstOrNull { it.wire == s } ?: TIER1
    }
}
