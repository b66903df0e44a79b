package com.welrimex.app.analytics

import android.content.Context

/**
 * One-shot onboarding funnel tracker: 'onboarding_started' -> 'onboarding_completed', each sent
 * at most once per install (guarded by SharedPreferences, so repeat launches never double-count).
 */
object Onboarding {

    private const val PREFS = "hw_onboarding"
    private const val KEY_STARTED = "started"
    private const val KEY_COMPLETED = "completed"

    /** Records the start of onboarding the first time it is called. */
    fun markStarted(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The flag is stored before the event is sent, so a failed send is never retried on a
        // later launch.
        if (prefs.getBoolean(KEY_STARTED, false)) return
        prefs.edit().putBoolean(KEY_STARTED, true).apply()
        Analytics.event(context, "onboarding_started")
    }

    /** Records completion the first time it is called; marks started first if it wasn't yet. */
    fun markCompleted(context: Context) {
        // Calling this first means an install that completes without ever starting still emits
        // onboarding_started before onboarding_completed is sent.
        markStarted(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_COMPLETED, false)) return
        prefs.edit().putBoolean(KEY_COMPLETED, true).apply()
        Analytics.event(context, "onboarding_completed")
    }

    // Runs [block] only the first time [key] is seen for this install.
    private fun once(context: Context, key: String, block: () -> Unit) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(key, false)) return
        prefs.edit().putBoolean(key, true).apply()
        block()
    }

}
