package com.welrimex.app.firewall

/** The current network state + clock, as input to [ScheduledRules] evaluation. */
data class RuleContext(
    val onWifi: Boolean,
    val onMobile: Boolean,
    /** Minutes since local midnight, 0..1439. */
    val minuteOfDay: Int,
    /** Calendar day, 1=Sun .. 7=Sat. */
    val dayOfWeek: Int,
)
