package com.welrimex.app.household

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.welrimex.app.data.DataUsage
import com.welrimex.app.data.HouseholdBudget
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Posts this device's 7-day usage summary and fires budget notifications,
 *  at most once per threshold per week. */
object HouseholdSync {

  private const val CHANNEL = "hw_household"
  private const val NOTIF_BASE = 5200

  /** Returns the status, or null when there's no household, no usage
   *  access or no usage reading to measure usage from. */
  fun run(context: Context): HouseholdBudget.Status? {
    HouseholdPrefs.householdId(context) ?: return null
    if (!DataUsage.hasUsageAccess(context)) return null
    // A failed usage query ends the sync like missing access, so no zero is posted or saved.
    val usedBytes = runCatching { DataUsage.mobileUsage(context, 7).totalBytes }
      .getOrElse { return null }
    val budget = HouseholdPrefs.budgetGb(context).toDouble()
    val status = HouseholdBudget.status(usedBytes, budget)

    // Local notifications only make sense when there's a budget to be under.
    if (status.hasBudget) {
      val week = weekKey()
      // The stored percentage only counts within the same week; a new week starts from 0, so its
      // thresholds can fire again.
      val already = if (HouseholdPrefs.notifiedWeek(context) == week)
        HouseholdPrefs.lastNotifiedPct(context) else 0
      for (t in HouseholdBudget.crossedThresholds(already, status.pct)) {
        notify(context, t, status)
      }
      // Saved even when nothing fired, so the next run this week compares against this percentage.
      HouseholdPrefs.setNotified(context, week, status.pct)
    }

    // Posting failures are swallowed; the local status is returned either way.
    runCatching { HouseholdApi.postSummary(context, status.usedGb, budget, status.pct) }
    return status
  }

  private fun weekKey(): String {
    // UTC keeps the week key from shifting with the device's time zone.
    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    // back to Monday
    val dow = cal.get(Calendar.DAY_OF_WEEK) // SUN=1..SAT=7
    // Days back to Monday: Wednesday (4) gives 2 and Sunday gives 6, so every day maps to its own
    // week's Monday.
    val back = if (dow == Calendar.SUNDAY) 6 else dow - Calendar.MONDAY
    cal.add(Calendar.DAY_OF_MONTH, -back)
    return SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
      .format(cal.time)
  }

  private fun notify(context: Context, threshold: Int, s: HouseholdBudget.Status) {
    // Notification errors are ignored so they can't stop the sync.
    runCatching {
      val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Creating a channel that already exists is harmless, so it is done on every call.
      nm.createNotificationChannel(
        NotificationChannel(CHANNEL, "Data budget", NotificationManager.IMPORTANCE_DEFAULT)
      )
      val title = if (threshold >= 100) "Weekly data budget used up" else "Data budget $threshold% used"
      val body = "%.1f / %.1f GB this week. %s".format(
        s.usedGb, s.budgetGb,
        if (threshold >= 100) "Consider Survival mode or a top-up." else "Slow down to make it last."
      )
      // One id per threshold, e.g. 5280 for 80%, so each level shows separately and a repeat
      // replaces the old one.
      nm.notify(NOTIF_BASE + threshold, Notification.Builder(context, CHANNEL)
        .setContentTitle(title).setContentText(body)
        .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
        .setAutoCancel(true).build())
    }
  }
}
