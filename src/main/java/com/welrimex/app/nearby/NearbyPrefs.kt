/*
 * Stores the radio choice as its enum name in a private preferences file and reads it back,
 * falling back to BOTH when the stored name is missing or unknown.
 */
package com.welrimex.app.nearby

import android.content.Context
import android.content.SharedPreferences

/** Persists the Bluetooth / Wi-Fi radio toggle. */
object NearbyPrefs {
    private const val FILE = "nearby_prefs"
    private const val K_RADIO = "radio_mode"

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun radioMode(c: Context): RadioMode =
        runCatching {
            RadioMode.valueOf(prefs(c).getString(K_RADIO, RadioMode.BOTH.name)!!)
        }.getOrDefault(RadioMode.BOTH)

    fun setRadioMode(c: Context, mode: RadioMode) {
        prefs(c).edit().putString(K_RADIO, mode.name).apply()
    }

    /**
     * BOTH enables both radios, while each single mode turns off only the other one.
     */
    fun useBluetooth(mode: RadioMode) = mode != RadioMode.WIFI
    fun useWifi(mode: RadioMode) = mode != RadioMode.BLUETOOTH
}
