/*
 * Delegates essential-app loading straight to loadLaunchableApps and returns its list unchanged.
 */
package com.welrimex.app.ui

import android.content.Context

import com.welrimex.app.firewall.FirewallApp
import com.welrimex.app.firewall.loadLaunchableApps

internal suspend fun loadEssentialApps(context: Context): List<FirewallApp> =
    loadLaunchableApps(context)
