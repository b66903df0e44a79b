/*
 * Immutable app entry holding a package name, display label, optional icon and system flag.
 */
package com.welrimex.app.firewall

import android.graphics.drawable.Drawable

data class FirewallApp(val pkg: String, val label: String, val icon: Drawable? = null, val system: Boolean = false)
