package com.welrimex.app.firewall

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * Host blocklist: the bundled tracker hosts plus either an imported list (internal file) or,
 * when none is present, the bundled base list. All are flat host lists (one domain per line,
 * '#' comments).
 */
object Blocklist {
    @Volatile private var domains: Set<String> = emptySet()
    const val INTERNAL_FILE = "blocklist.txt"

    /**
     * An empty set means "not loaded", so a build that yields nothing is rebuilt on every call.
     */
    @Synchronized fun ensureLoaded(c: Context) { if (domains.isEmpty()) domains = build(c) }
    /**
     * A single assignment swaps the set, so readers see either the old or the new set, never a
     * partial one.
     */
    @Synchronized fun reload(c: Context) { domains = build(c) }

    private fun build(c: Context): Set<String> {
        val set = HashSet<String>(100_000)
        // The bundled tracker hosts are always applied, under any imported list.
        readAsset(c, "tracker_hosts.txt", set)
        val f = File(c.filesDir, INTERNAL_FILE)
        if (f.exists() && f.length() > 0) {
            // If reading the imported file fails, only the tracker hosts remain; it does not fall
            // back to the base list.
            runCatching { f.bufferedReader().useLines { addLines(it, set) } }
        } else {
            readAsset(c, "blocklist_base.txt", set)
        }
        return set
    }

    private fun readAsset(c: Context, name: String, set: MutableSet<String>) {
        runCatching { c.assets.open(name).bufferedReader().useLines { addLines(it, set) } }
    }

    private fun addLines(lines: Sequence<String>, set: MutableSet<String>) {
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            // Entries are lowercased, but isBlocked compares the host exactly as passed in.
            set.add(line.lowercase(Locale.ROOT))
        }
    }

    fun size(): Int = domains.size

    fun isBlocked(host: String): Boolean {
        if (domains.isEmpty()) return false
        var h = host
        // Check the host and each parent domain.
        while (h.isNotEmpty()) {
            if (domains.contains(h)) return true
            // For "a.ads.example.com" the checks are a.ads.example.com, ads.example.com,
            // example.com, then com.
            val i = h.indexOf('.')
            if (i < 0) break
            h = h.substring(i + 1)
        }
        return false
    }
}
