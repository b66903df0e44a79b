package com.welrimex.app.work

import android.content.Context

/**
 * Local state for enrollment / managed policy. "Not enrolled" is the absence of a seat token,
 * never a sentinel.
 */
internal object WorkPrefs {
    private const val PREFS = "hw_work"
    private const val KEY_TOKEN = "seat_token"
    private const val KEY_ORG = "org_id"
    private const val KEY_ISSUED = "policy_issued_at" // policy issuedAt watermark
    // The last stored work policy, serialized JSON.
    private const val KEY_RULES = "work_rules_json"
    // Orphan lock flag.
    private const val KEY_LOCKED = "locked"

    private fun p(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * A blank stored token reads as null, so it counts as not enrolled.
     */
    fun seatToken(c: Context): String? = p(c).getString(KEY_TOKEN, null)?.ifBlank { null }
    fun orgId(c: Context): String? = p(c).getString(KEY_ORG, null)?.ifBlank { null }
    fun isEnrolled(c: Context) = seatToken(c) != null

    /** issuedAt of the last stored policy; 0 if none. */
    fun issuedAtFloor(c: Context): Long = p(c).getLong(KEY_ISSUED, 0L)

    /** Last stored work policy, serialized; "" if none cached. */
    fun rulesJson(c: Context): String = p(c).getString(KEY_RULES, "") ?: ""

    /** True iff an orphan lock is set. */
    fun isLocked(c: Context): Boolean = p(c).getBoolean(KEY_LOCKED, false)

    /**
     * Token and org are written in one edit, so they are committed together.
     */
    fun setSeat(c: Context, token: String, orgId: String) {
        p(c).edit().putString(KEY_TOKEN, token).putString(KEY_ORG, orgId).apply()
    }

    /** Store the policy's issuedAt, its serialized rules and the lock flag. */
    fun setPolicy(c: Context, issuedAt: Long, rulesJson: String, locked: Boolean) {
        // All three values go in one edit and are committed together.
        p(c).edit()
            .putLong(KEY_ISSUED, issuedAt)
            .putString(KEY_RULES, rulesJson)
            .putBoolean(KEY_LOCKED, locked)
            .apply()
    }

    /** Drop all stored state except the policy issuedAt watermark. */
    fun clear(c: Context) {
        // The watermark is read first so it can be written back after the wipe. issuedAtFloor()
        // then returns it rather than 0.
        val issued = issuedAtFloor(c)
        p(c).edit().clear().putLong(KEY_ISSUED, issued).apply()
    }
}
