/*
 * Runs loadLaunchableApps with the held context as a suspending call.
 */
package com.welrimex.app.ui

import android.content.Context

import com.welrimex.app.firewall.loadLaunchableApps

class AddAppsLoader(private val context: Context) {
    suspend fun loadApps() = loadLaunchableApps(context)
}
