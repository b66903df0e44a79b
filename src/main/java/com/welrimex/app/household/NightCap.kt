package com.welrimex.app.household

import android.content.Context
import com.welrimex.app.data.DataUsage
import com.welrimex.app.firewall.FirewallPrefs
import com.welrimex.app.firewall.Rule
import com.welrimex.app.firewall.TimeWindow

/** "Night cap": schedules firewall block rules 22:00 → 06:00 on this device's
 *  top mobile apps, using the scheduled-rule firewall mechanism. Only the rules
 *  this feature created are tracked, so disabling it removes exactly what it
 *  added and nothing else. */
object NightCap {

  /**
   * In minutes of the day this is 1320 to 360; a start after the end wraps past midnight.
   */
  private val WINDOW = TimeWindow(22 * 60, 6 * 60) // crosses midnight
  private const val TOP_N = 5

  fun isOn(context: Context): Boolean = HouseholdPrefs.nightCapPkgs(context).isNotEmpty()

  /** Enables the cap on this device's top-N mobile apps. Returns true on success. */
  fun enable(context: Context): Boolean {
    if (!DataUsage.hasUsageAccess(context)) return false
    val top = runCatching {
      // The first five distinct packages from the 30-day mobile list; entries without a package
      // are dropped.
      DataUsage.mobileUsage(context, 30).apps
        .mapNotNull { it.pkg }.distinct().take(TOP_N)
    }.getOrDefault(emptyList())
    if (top.isEmpty()) return false

    val rules = FirewallPrefs.scheduledRules(context).toMutableList()
    val added = LinkedHashSet<String>()
    for (pkg in top) {
      // A matching rule that already exists is neither duplicated nor recorded as ours, so disable
      // leaves it in place.
      val already = rules.any { it.pkg == pkg && it.window == WINDOW }
      if (!already) {
        rules += Rule(pkg, true, false, WINDOW)
        added += pkg
      }
    }
    FirewallPrefs.setScheduledRules(context, rules)
    // Merged with the earlier set so packages added by a previous enable stay tracked.
    HouseholdPrefs.setNightCapPkgs(context, HouseholdPrefs.nightCapPkgs(context) + added)
    return added.isNotEmpty() || top.isNotEmpty()
  }

  /** Removes the cap rules this feature added — only ours, nothing else. */
  fun disable(context: Context) {
    val ours = HouseholdPrefs.nightCapPkgs(context)
    if (ours.isNotEmpty()) {
      val rules = FirewallPrefs.scheduledRules(context)
        .filterNot { it.pkg in ours && it.window == WINDOW }
      FirewallPrefs.setScheduledRules(context, rules)
    }
    // Cleared even when nothing was tracked, which leaves isOn false.
    HouseholdPrefs.setNightCapPkgs(context, emptySet())
  }
}
