/*
 * Downloads a hosts-format list over HTTP and keeps only the domains mapped to 0.0.0.0. It writes
 * them lowercased, one per line, to a temporary file. A non-HTTP-200 status or an empty result
 * throws before blocklist.txt is touched. On success the file is swapped in, the count and time
 * are saved, and the blocklist is reloaded.
 */
package com.welrimex.app.firewall

import android.content.Context

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/** Downloads and caches a blocklist (StevenBlack hosts format), then reloads the blocklist. */
object BlocklistUpdater {

    // StevenBlack unified hosts file.
    private const val URL_HOSTS =
        "https://raw.githubusercontent.com/StevenBlack/hosts/master/hosts"

    /** Returns domain count. Throws on failure. */
    fun update(context: Context): Int {
        val conn = URL(URL_HOSTS).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", "Welrimex")
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw RuntimeException("HTTP ${conn.responseCode}")
            // Writing to a temporary file first means a failed or empty download never truncates
            // the live blocklist.
            val tmp = File(context.filesDir, "blocklist.tmp")
            var count = 0
            BufferedReader(InputStreamReader(conn.inputStream)).use { reader ->
                BufferedWriter(OutputStreamWriter(FileOutputStream(tmp), Charsets.UTF_8)).use { writer ->
                    reader.forEachLine { raw ->
                        val line = raw.trim()
                        if (line.isEmpty() || line.startsWith("#")) return@forEachLine
                        val parts = line.split(WS)
                        if (parts.size >= 2 && parts[0] == "0.0.0.0" && parts[1] != "0.0.0.0") {
                            writer.write(parts[1].lowercase())
                            writer.newLine()
                            count++
                        }
                    }
                }
            }
            if (count == 0) { tmp.delete(); throw RuntimeException("Empty list") }
            val dest = File(context.filesDir, "blocklist.txt")
            // If the rename fails, copying with overwrite and then deleting the temporary file
            // gives the same end state.
            if (!tmp.renameTo(dest)) { tmp.copyTo(dest, overwrite = true); tmp.delete() }
            FirewallPrefs.setBlocklistMeta(context, count, System.currentTimeMillis())
            // This runs only after blocklist.txt holds the new list, so the reload reads the fresh
            // file.
            Blocklist.reload(context)
            return count
        } finally {
            // This runs on success and on every throw, including the HTTP-status and empty-list
            // errors.
            conn.disconnect()
        }
    }

    private val WS = Regex("\\s+")
}
