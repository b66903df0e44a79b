package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.firewall.FirewallApp
import com.welrimex.app.firewall.loadLaunchableApps

/** Loads the launchable apps. */
private fun loadApps(context: Context): List<FirewallApp> = loadLaunchableApps(context)
