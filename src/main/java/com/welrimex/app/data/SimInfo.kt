package com.welrimex.app.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat

/**
 * Reads the active SIM cards (so data usage can be split per SIM).
 * Reading SIM info needs READ_PHONE_STATE; if it isn't granted an empty list is returned.
 */
object SimInfo {

    fun hasPermission(c: Context): Boolean =
        ContextCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED

    /** The active SIMs, in slot order. Empty if unavailable or no permission. */
    fun sims(c: Context): List<SimCard> {
        if (!hasPermission(c)) return emptyList()
        val sm = c.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
            ?: return emptyList()
        // Any exception from this call, or a null list, gives an empty list rather than a crash.
        val infos = runCatching {
            @Suppress("MissingPermission")
            sm.activeSubscriptionInfoList
        }.getOrNull() ?: return emptyList()
        // The name falls back from carrier name to display name to the literal "SIM", so it is
        // never blank.
        return infos.map { si ->
            val name = si.carrierName?.toString()?.takeIf { it.isNotBlank() }
                ?: si.displayName?.toString()?.takeIf { it.isNotBlank() }
                ?: "SIM"
            SimCard(slot = si.simSlotIndex, name = name, subId = si.subscriptionId)
        }.sortedBy { it.slot }
    }
}
