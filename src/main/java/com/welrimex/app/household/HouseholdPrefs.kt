/*
 * Keeps household membership, the member token, nickname, weekly budget, notification progress and
 * the night-cap package list in one private SharedPreferences file. Every setter uses apply(), so
 * writes reach disk asynchronously. A blank id or token reads back as null, the same as unset.
 * clear() drops membership, token and notification progress but keeps the nickname, budget and
 * night-cap packages.
 */
package com.welrimex.app.household

import android.content.Context
import android.content.SharedPreferences

object HouseholdPrefs {
  private const val PREFS = "welrimex_household"
  private const val KEY_HID = "household_id"
  private const val KEY_TOKEN = "member_token"
  private const val KEY_NICK = "nickname"
  private const val KEY_BUDGET = "budget_gb"
  private const val KEY_OWNER = "is_owner"
  /**
   * The week key and the highest percent already notified are written together, so the stored
   * percent only applies within that week.
   */
  private const val KEY_NOTIFIED_WEEK = "notified_week"
  private const val KEY_NOTIFIED_PCT = "notified_pct"
  private const val KEY_NIGHTCAP = "nightcap_pkgs"

  private fun p(c: Context): SharedPreferences =
    c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun householdId(c: Context): String? = p(c).getString(KEY_HID, null)?.takeIf { it.isNotBlank() }
  fun isOwner(c: Context): Boolean = p(c).getBoolean(KEY_OWNER, false)
  fun setHousehold(c: Context, id: String, owner: Boolean) =
    p(c).edit().putString(KEY_HID, id).putBoolean(KEY_OWNER, owner).apply()
  fun token(c: Context): String? = p(c).getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
  fun setToken(c: Context, t: String) = p(c).edit().putString(KEY_TOKEN, t).apply()
  fun nickname(c: Context): String = p(c).getString(KEY_NICK, "")?.takeIf { it.isNotBlank() } ?: ""
  /**
   * Trims before cutting to 40 characters, so "  Ann  " is saved as "Ann".
   */
  fun setNickname(c: Context, n: String) = p(c).edit().putString(KEY_NICK, n.trim().take(40)).apply()
  fun budgetGb(c: Context): Float = p(c).getFloat(KEY_BUDGET, 0f)
  /**
   * A negative budget is stored as 0, which reads back the same as no budget set.
   */
  fun setBudgetGb(c: Context, gb: Float) = p(c).edit().putFloat(KEY_BUDGET, gb.coerceAtLeast(0f)).apply()

  fun lastNotifiedPct(c: Context): Int = p(c).getInt(KEY_NOTIFIED_PCT, 0)
  fun notifiedWeek(c: Context): String = p(c).getString(KEY_NOTIFIED_WEEK, "") ?: ""
  fun setNotified(c: Context, week: String, pct: Int) =
    p(c).edit().putString(KEY_NOTIFIED_WEEK, week).putInt(KEY_NOTIFIED_PCT, pct).apply()

  /**
   * Copies the stored set rather than handing back the one SharedPreferences returned.
   */
  fun nightCapPkgs(c: Context): Set<String> = p(c).getStringSet(KEY_NIGHTCAP, emptySet())?.toSet() ?: emptySet()
  fun setNightCapPkgs(c: Context, pkgs: Set<String>) =
    p(c).edit().putStringSet(KEY_NIGHTCAP, pkgs).apply()

  fun clear(c: Context) {
    p(c).edit().remove(KEY_HID).remove(KEY_TOKEN).remove(KEY_OWNER)
      .remove(KEY_NOTIFIED_PCT).remove(KEY_NOTIFIED_WEEK).apply()
  }
}
