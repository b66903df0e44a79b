package com.welrimex.app.focus

import android.content.Context
import android.content.SharedPreferences

/** Focus settings per app: the managed set, daily limits, pauses and downtime membership. */
object FocusPrefs {
    private const val PREFS = "welrimex_focus"
    private const val KEY_MANAGED = "managed"
    private const val KEY_PAUSED = "paused"
    private const val KEY_DOWNTIME = "downtime"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun set(c: Context, key: String): Set<String> = prefs(c).getStringSet(key, emptySet())!!.toSet()

    private fun put(c: Context, key: String, pkg: String, on: Boolean): Set<String> {
        val s = if (on) set(c, key) + pkg else set(c, key) - pkg
        prefs(c).edit().putStringSet(key, s).apply()
        return s
    }

    fun managed(c: Context): Set<String> = set(c, KEY_MANAGED)
    fun setManaged(c: Context, pkg: String, on: Boolean): Set<String> = put(c, KEY_MANAGED, pkg, on)

    /** Forgets the app: its limit, pause and downtime go with it. */
    fun stopManaging(c: Context, pkg: String): Set<String> {
        setLimitMinutes(c, pkg, 0); setPause(c, pkg, false); setDowntimeApp(c, pkg, false)
        return setManaged(c, pkg, false)
    }

    /** Daily allowance in minutes; 0 means none. */
    fun limitMinutes(c: Context, pkg: String): Int = prefs(c).getInt("limit_$pkg", 0)
    fun setLimitMinutes(c: Context, pkg: String, minutes: Int) { prefs(c).edit().putInt("limit_$pkg", minutes).apply() }

    fun paused(c: Context): Set<String> = set(c, KEY_PAUSED)
    fun setPause(c: Context, pkg: String, on: Boolean) { put(c, KEY_PAUSED, pkg, on) }

    fun downtimeApps(c: Context): Set<String> = set(c, KEY_DOWNTIME)
    fun setDowntimeApp(c: Context, pkg: String, on: Boolean) { put(c, KEY_DOWNTIME, pkg, on) }
}
