package com.welrimex.app.scan

import android.content.Context

/**
 * Loads the bundled stalkerware indicator set from app assets: one package
 * name per line, blank lines and lines starting with "#" ignored. Any failure
 * yields an empty set.
 */
object StalkerwareIocs {
    /**
     * Lines are trimmed before the "#" test, so indented comments are skipped, and repeated names
     * collapse into one entry.
     */
    fun load(context: Context): Set<String> = try {
        context.assets.open("stalkerware_packages.txt").bufferedReader().useLines { lines ->
            lines.map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .toSet()
        }
    } catch (e: Throwable) {
        emptySet()
    }
}
