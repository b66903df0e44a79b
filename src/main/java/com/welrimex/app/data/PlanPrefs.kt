package com.welrimex.app.data

import android.content.Context
import android.content.SharedPreferences
import android.telephony.TelephonyManager

/**
 * Stores the user's plan for each network (cellular or Wi-Fi) and reads the phone's
 * carrier name.
 */
object PlanPrefs {
    const val NET_MOBILE = "mobile"
    const val NET_WIFI = "wifi"
    private const val PREFS = "welrimex_plan"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Default pricing model for a network when the user hasn't chosen one. */
    private fun defaultType(network: String): PlanType =
        if (network == NET_WIFI) PlanType.FLAT_MONTHLY else PlanType.PER_GB

    /**
     * Keys are prefixed with the network string, so any value other than NET_WIFI gets per-GB
     * defaults and its own key set. Missing prices and cap read as 0.
     */
    fun plan(c: Context, network: String): Plan {
        val p = prefs(c)
        // An unknown or stale stored type name makes valueOf throw; that is swallowed and the
        // network's default type is used instead.
        val type = p.getString("${network}_type", null)
            ?.let { runCatching { PlanType.valueOf(it) }.getOrNull() }
            ?: defaultType(network)
        return Plan(
            type = type,
            pricePerGb = p.getFloat("${network}_ppg", 0f).toDouble(),
            monthlyPrice = p.getFloat("${network}_month", 0f).toDouble(),
            capGb = p.getFloat("${network}_cap", 0f).toDouble(),
        )
    }

    /**
     * Values are stored as Float, so precision is lost. For example, 0.1 comes back as
     * 0.10000000149011612.
     */
    fun setPlan(c: Context, network: String, plan: Plan) {
        prefs(c).edit()
            .putString("${network}_type", plan.type.name)
            .putFloat("${network}_ppg", plan.pricePerGb.toFloat())
            .putFloat("${network}_month", plan.monthlyPrice.toFloat())
            .putFloat("${network}_cap", plan.capGb.toFloat())
            .apply()
    }

    /** Best-effort carrier name: the SIM operator, else the network operator, else null. */
    fun carrierName(c: Context): String? {
        val tm = c.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
        return tm.simOperatorName?.takeIf { it.isNotBlank() }
            ?: tm.networkOperatorName?.takeIf { it.isNotBlank() }
    }

    // Rough suggested price per GB for a few known carriers; null if the carrier is unknown.
    fun suggestedPerGb(carrier: String?): Double? = when {
        // Matching is a case-insensitive substring test, checked top to bottom. The first matching
        // branch wins.
        carrier == null -> null
        carrier.lowercase().contains("mtn") -> 350.0
        carrier.lowercase().contains("airtel") -> 300.0
        carrier.lowercase().contains("glo") -> 250.0
        carrier.lowercase().contains("9mobile") || carrier.lowercase().contains("etisalat") -> 300.0
        else -> null
    }
}
