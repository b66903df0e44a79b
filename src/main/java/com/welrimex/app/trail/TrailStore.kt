/*
 * Holds trail state in memory as StateFlows and persists it once init has supplied a context;
 * until then appCtx is null and every load or save returns early, so changes stay in memory only.
 * Points go into a Recording through addPoint, and stopRecording turns it into a saved trail.
 * Saved trails are kept newest first, capped at 100, and the whole list is rewritten to an
 * encrypted JSON file after each change. Share and follow sessions are stored as JSON strings in
 * shared preferences, and both keys are rewritten whenever either session changes.
 */
package com.welrimex.app.trail

import android.content.Context
import com.welrimex.app.nearby.crypto.SecureStore
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single source of truth for trails.
 *
 *  • recording — null when idle; while recording it holds the growing Recording.
 *  • savedTrails — finished local trails (encrypted on disk, newest first, at most 100).
 *  • share / follow — active sessions only, persisted in shared preferences.
 *    An expired share is not restored on load.
 */
object TrailStore {

    // ─── Models ──────────────────────────────────────────────────────────────

    data class RecordedTrail(
        val id: String,
        val label: String,
        val startedAt: Long,
        val endedAt: Long,
        val points: List<TrailApi.Point>,
    )

    /**
     * The in-progress trail; its point list is replaced with a new list on every added point,
     * never changed in place.
     */
    data class Recording(
        val startedAt: Long,
        val label: String,
        val points: List<TrailApi.Point>,
    )

    /**
     * expiresAt is compared with System.currentTimeMillis() when loading, so it holds epoch
     * milliseconds.
     */
    data class ShareState(
        val ownerToken: String,
        val shareId: String,
        val code: String,
        val label: String,
        val expiresAt: Long,
    )

    /**
     * Unlike ShareState it has no expiry, so a saved follow is always restored.
     */
    data class FollowState(val token: String, val shareId: String, val label: String)

    // ─── State ───────────────────────────────────────────────────────────────

    private val _recording = MutableStateFlow<Recording?>(null)
    val recording: StateFlow<Recording?> = _recording.asStateFlow()

    private val _savedTrails = MutableStateFlow<List<RecordedTrail>>(emptyList())
    val savedTrails: StateFlow<List<RecordedTrail>> = _savedTrails.asStateFlow()

    private val _share = MutableStateFlow<ShareState?>(null)
    val share: StateFlow<ShareState?> = _share.asStateFlow()

    private val _follow = MutableStateFlow<FollowState?>(null)
    val follow: StateFlow<FollowState?> = _follow.asStateFlow()

    // ─── Persistence ─────────────────────────────────────────────────────────

    private const val FILE = "trails.json"
    private const val PREFS = "trail_prefs"

    @Volatile private var appCtx: Context? = null
    @Volatile private var loaded = false

    /**
     * The loaded flag is checked twice, once outside and once inside the lock, so only the first
     * caller stores its application context and runs the loads; later calls return at once, even
     * with a different context.
     */
    fun init(context: Context) {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            appCtx = context.applicationContext
            loaded = true
        }
        // Runs after the lock is released and assigns the decoded list outright, replacing
        // whatever savedTrails held before.
        loadTrails()
        loadActive()
    }

    // ─── Recording ───────────────────────────────────────────────────────────

    fun startRecording(label: String) {
        // A second start during a recording is ignored, which keeps the original start time and
        // points.
        if (_recording.value != null) return
        // A blank label becomes "Trail", and any label is cut to 80 characters.
        _recording.value = Recording(System.currentTimeMillis(), label.ifBlank { "Trail" }.take(80), emptyList())
    }

    fun addPoint(p: TrailApi.Point) {
        val cur = _recording.value ?: return
        _recording.value = cur.copy(points = cur.points + p)
    }

    /** Finalizes the current recording into a saved trail. Returns it if it has ≥2 pts. */
    fun stopRecording(): RecordedTrail? {
        val rec = _recording.value ?: return null
        // The recording is cleared before the size check, so a recording with zero or one point is
        // discarded and cannot be resumed.
        _recording.value = null
        if (rec.points.size < 2) return null
        // Six random bytes give twelve hex characters, for example "trail_0a1b2c3d4e5f".
        val trail = RecordedTrail(
            id = "trail_" + Random.nextBytes(6).toHex(),
            label = rec.label,
            startedAt = rec.startedAt,
            endedAt = System.currentTimeMillis(),
            points = rec.points,
        )
        // The new trail goes first; when 100 are already saved, the oldest one is dropped.
        _savedTrails.value = (listOf(trail) + _savedTrails.value).take(100)
        persistTrails()
        return trail
    }

    fun deleteTrail(id: String) {
        // An unknown id leaves the list unchanged, but the file is still rewritten.
        _savedTrails.value = _savedTrails.value.filterNot { it.id == id }
        persistTrails()
    }

    fun isRecording() = _recording.value != null

    // ─── Live share (owner) ──────────────────────────────────────────────────

    fun setShare(s: ShareState) { _share.value = s; saveActive() }
    /**
     * saveActive writes both share and follow, so clearing one rewrites the other as it stands.
     */
    fun clearShare() { _share.value = null; saveActive() }
    fun isSharing() = _share.value != null

    // ─── Live follow (watcher) ───────────────────────────────────────────────

    fun setFollow(f: FollowState) { _follow.value = f; saveActive() }
    fun clearFollow() { _follow.value = null; saveActive() }

    // ─── Trail file I/O (encrypted) ──────────────────────────────────────────

    private fun loadTrails() {
        val ctx = appCtx ?: return
        val f = File(ctx.filesDir, FILE)
        if (!f.exists()) return
        // Any decrypt or parse failure is swallowed, and savedTrails keeps its previous value.
        runCatching {
            val body = SecureStore.decrypt(ctx, f.readBytes()).toString(Charsets.UTF_8)
            val arr = JSONObject(body).optJSONArray("trails") ?: JSONArray()
            val list = ArrayList<RecordedTrail>()
            for (i in 0 until arr.length()) {
                // getJSONObject throws on a non-object entry, which stops the whole load;
                // pointsFromJson instead skips bad entries.
                val o = arr.getJSONObject(i)
                list.add(
                    RecordedTrail(
                        id = o.optString("id"),
                        label = o.optString("label"),
                        startedAt = o.optLong("startedAt"),
                        endedAt = o.optLong("endedAt"),
                        points = pointsFromJson(o.optJSONArray("points")),
                    ),
                )
            }
            _savedTrails.value = list
        }
    }

    private fun persistTrails() {
        val ctx = appCtx ?: return
        runCatching {
            val arr = JSONArray()
            for (t in _savedTrails.value) {
                arr.put(
                    JSONObject()
                        .put("id", t.id)
                        .put("label", t.label)
                        .put("startedAt", t.startedAt)
                        .put("endedAt", t.endedAt)
                        .put("points", pointsToJson(t.points)),
                )
            }
            val body = JSONObject().put("trails", arr).toString().toByteArray(Charsets.UTF_8)
            // Overwrites the file with the full list each time; failures are dropped silently.
            File(ctx.filesDir, FILE).writeBytes(SecureStore.encrypt(ctx, body))
        }
    }

    // ─── Active (owner/follow) restore — shared preferences ──────────────────

    private fun loadActive() {
        val ctx = appCtx ?: return
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        p.getString("share", null)?.let { raw ->
            runCatching {
                val o = JSONObject(raw)
                // A missing expiresAt reads as 0, so that share counts as expired; the stale entry
                // stays in preferences until the next saveActive.
                if (o.optLong("expiresAt") > System.currentTimeMillis()) {
                    _share.value = ShareState(
                        ownerToken = o.optString("ownerToken"),
                        shareId = o.optString("shareId"),
                        code = o.optString("code"),
                        label = o.optString("label"),
                        expiresAt = o.optLong("expiresAt"),
                    )
                }
            }
        }
        p.getString("follow", null)?.let { raw ->
            runCatching {
                val o = JSONObject(raw)
                // Missing fields become empty strings through optString.
                _follow.value = FollowState(
                    token = o.optString("token"),
                    shareId = o.optString("shareId"),
                    label = o.optString("label"),
                )
            }
        }
    }

    private fun saveActive() {
        val ctx = appCtx ?: return
        val e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        val sh = _share.value
        if (sh == null) e.remove("share") else e.putString(
            "share",
            JSONObject().put("ownerToken", sh.ownerToken).put("shareId", sh.shareId)
                .put("code", sh.code).put("label", sh.label).put("expiresAt", sh.expiresAt).toString(),
        )
        val fl = _follow.value
        if (fl == null) e.remove("follow") else e.putString(
            "follow",
            JSONObject().put("token", fl.token).put("shareId", fl.shareId).put("label", fl.label).toString(),
        )
        // apply commits in memory and writes to disk asynchronously, with no result reported.
        e.apply()
    }

    // ─── JSON helpers ────────────────────────────────────────────────────────

    private fun pointsToJson(points: List<TrailApi.Point>): JSONArray {
        val arr = JSONArray()
        for (p in points) {
            // The keys t, lat, lng and acc must match those read back in pointsFromJson.
            arr.put(JSONObject().put("t", p.t).put("lat", p.lat).put("lng", p.lng).put("acc", p.acc))
        }
        return arr
    }

    private fun pointsFromJson(arr: JSONArray?): List<TrailApi.Point> {
        if (arr == null) return emptyList()
        val out = ArrayList<TrailApi.Point>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped; a missing lat or lng reads as NaN, and a
            // missing acc reads as 0.
            val o = arr.optJSONObject(i) ?: continue
            out.add(TrailApi.Point(o.optLong("t"), o.optDouble("lat"), o.optDouble("lng"), o.optInt("acc")))
        }
        return out
    }

    /**
     * Each byte becomes two lowercase hex digits; a negative byte is formatted as its unsigned
     * value, so -1 gives "ff".
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
