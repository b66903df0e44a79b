/*
 * Keeps the portal session as two entries in a private SharedPreferences file; setSession writes
 * both and clear removes both, each saved asynchronously via apply.
 */
package com.welrimex.app.portal

import android.content.Context
import android.content.SharedPreferences

/** Stores the portal session token and email. */
object PortalPrefs {
    private const val PREFS = "portal_prefs"
    private const val KEY_TOKEN = "token"
    private const val KEY_EMAIL = "email"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A blank stored token reads as null, so isSignedIn reports false for it too.
     */
    fun token(c: Context): String? = prefs(c).getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
    fun email(c: Context): String? = prefs(c).getString(KEY_EMAIL, null)
    fun isSignedIn(c: Context): Boolean = token(c) != null

    fun setSession(c: Context, token: String, email: String) {
        prefs(c).edit().putString(KEY_TOKEN, token).putString(KEY_EMAIL, email).apply()
    }

    fun clear(c: Context) {
        prefs(c).edit().remove(KEY_TOKEN).remove(KEY_EMAIL).apply()
    }
}
