package com.welrimex.app.firewall

import android.content.Context

import com.welrimex.app.nearby.crypto.SecureStore

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Ring buffer of connection attempts (newest first), optionally persisted encrypted on disk. */
object ConnectionLog {
    enum class Action { ALLOWED, BLOCKED_TRACKER, BLOCKED_APP, BLOCKED_HOST, ALLOWED_HOST }

    data class Entry(
        val time: Long,
        val app: String,
        val pkg: String?,
        val domain: String,
        val action: Action
    )

    // Cap when entries are kept in memory only.
    private const val FREE_CAP = 500
    // Cap when the encrypted on-disk history is enabled.
    private const val PERSIST_CAP = 5000
    private const val FILE_NAME = "conn_log.enc"
    private const val FLUSH_DELAY_MS = 5_000L

    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries
    @Volatile private var appContext: Context? = null
    private val io = CoroutineScope(Dispatchers.IO + SupervisorJob())
    @Volatile private var persist = false
    @Volatile private var dirty = false
    @Volatile private var flushScheduled = false

    /** Wire the context. If the user opted into history, load it from disk. */
    fun attach(context: Context) {
        // Only the first attach takes effect.
        if (appContext != null) return
        val ctx = context.applicationContext
        appContext = ctx
        persist = FirewallPrefs.isLogPersistEnabled(ctx)
        if (persist) load(ctx)
    }

    /** Whether the device-only history option is currently on. */
    fun isPersistEnabled(): Boolean = persist

    /** Turn the history option on/off. Off also wipes the on-disk file. */
    fun setPersist(context: Context, on: Boolean) {
        val ctx = context.applicationContext.also { appContext = it }
        FirewallPrefs.setLogPersist(ctx, on)
        persist = on
        if (on) {
            // Marked dirty so that entries already in memory are written once persistence is
            // switched on.
            dirty = true
            scheduleFlush()
        } else {
            deleteFile(ctx)
            // Turning persistence off lowers the cap from 5000 to 500, keeping the newest 500.
            trimToCap()
        }
    }

    /**
     * Synchronized so that concurrent add calls cannot lose entries between reading and replacing
     * the list.
     */
    @Synchronized
    fun add(e: Entry) {
        val cur = _entries.value
        val cap = cap()
        val list = ArrayList<Entry>(minOf(cur.size + 1, cap))
        list.add(e)
        // Newest entries come first, so the oldest ones fall off. With 500 entries and persistence
        // off, adding one drops the last.
        for (x in cur) { if (list.size >= cap) break; list.add(x) }
        _entries.value = list
        if (persist) {
            dirty = true
            scheduleFlush()
        }
    }

    /** Clear the display buffer (and the on-disk file when persistence is on). */
    fun clear() {
        _entries.value = emptyList()
        appContext?.let { if (persist) deleteFile(it) }
    }

    /** Wipe everything including the persisted file. */
    fun wipeHistory(context: Context) {
        val ctx = context.applicationContext.also { appContext = it }
        _entries.value = emptyList()
        // Clearing dirty means a flush that is already scheduled writes nothing back.
        dirty = false
        deleteFile(ctx)
    }

    private fun cap() = if (persist) PERSIST_CAP else FREE_CAP

    private fun trimToCap() {
        val cur = _entries.value
        if (cur.size > cap()) _entries.value = cur.subList(0, cap()).toList()
    }

    private fun scheduleFlush() {
        // At most one flush is pending at a time. Adds within FLUSH_DELAY_MS are folded into a
        // single encrypted write.
        if (flushScheduled || !persist) return
        flushScheduled = true
        io.launch {
            delay(FLUSH_DELAY_MS)
            // Reset before writing, so an add made during the write schedules a new flush.
            flushScheduled = false
            if (persist && dirty) flush()
        }
    }

    /** Encrypt + write the current buffer. Does nothing when persistence is off. */
    private fun flush() {
        val ctx = appContext ?: return
        if (!persist) return
        // Cleared before the snapshot is taken, so an add after it marks the buffer dirty again. A
        // failed write is dropped and is not retried until the next add.
        dirty = false
        val snapshot = _entries.value
        runCatching {
            val payload = serialize(snapshot).toByteArray(Charsets.UTF_8)
            File(ctx.filesDir, FILE_NAME).writeBytes(SecureStore.encrypt(ctx, payload))
        }
    }

    private fun load(ctx: Context) {
        // A file that fails to read or decrypt is deleted, and the log starts empty.
        runCatching {
            val f = File(ctx.filesDir, FILE_NAME)
            if (!f.exists()) return
            val text = String(SecureStore.decrypt(ctx, f.readBytes()), Charsets.UTF_8)
            _entries.value = deserialize(text).take(cap())
        }.onFailure {
            // Unreadable file: start fresh.
            runCatching { File(ctx.filesDir, FILE_NAME).delete() }
        }
    }

    private fun deleteFile(ctx: Context) {
        runCatching { File(ctx.filesDir, FILE_NAME).delete() }
    }

    // --- Compact tab-separated serialization (tabs and newlines in names become spaces) ---

    private fun clean(s: String) = s.replace('\t', ' ').replace('\n', ' ')

    private fun serialize(list: List<Entry>): String = buildString {
        for (e in list) {
            append(e.time).append('\t')
            append(e.pkg ?: "").append('\t')
            append(clean(e.app)).append('\t')
            append(clean(e.domain)).append('\t')
            append(e.action.name).append('\n')
        }
    }

    private fun deserialize(text: String): List<Entry> =
        text.lineSequence().mapNotNull { line ->
            if (line.isBlank()) return@mapNotNull null
            val p = line.split('\t')
            // Lines with fewer than five fields, a non-numeric time or an unknown action name are
            // skipped.
            if (p.size < 5) return@mapNotNull null
            val time = p[0].toLongOrNull() ?: return@mapNotNull null
            val action = runCatching { Action.valueOf(p[4]) }.getOrNull() ?: return@mapNotNull null
            // Fields are time, pkg, app, domain, action. An empty pkg reads back as null, matching
            // how null is written.
            Entry(time, p[2], p[1].ifEmpty { null }, p[3], action)
        }.toList()
}
