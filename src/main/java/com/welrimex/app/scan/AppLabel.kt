/*
 * Returns a package's display label, or null when any lookup step throws.
 */
package com.welrimex.app.scan

import android.content.Context

fun labelFor(context: Context, pkg: String): String? = try {
    val pm = context.packageManager
    pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
} catch (_: Exception) {
    null
}
