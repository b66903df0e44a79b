package com.welrimex.app.update

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.welrimex.app.net.SignedPayload
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Checks the server-published app version and decides whether an update is available.
 *
 *  1. Authenticity: the version payload must pass [SignedPayload] verification; anything
 *     that doesn't verify is dropped.
 *  2. Rollback rejection: a signed payload is still replayable, so:
 *       a. we persist the highest versionCode ever accepted and reject anything lower;
 *       b. we honor the signed min-supported floor and also a locally-persisted floor we
 *          advanced ourselves, so a user still on a sub-floor build gets a mandatory update.
 *  3. Integrity: the download URL must be https:// and the payload must carry well-formed
 *     SHA-256 digests for the APK and its signing cert.
 */
object UpdateChecker {

    private const val BASE_URL = "https://updates.example"
    private val HEX64 = Regex("^[a-f0-9]{64}$")

    // Highest versionCode this device has ever accepted (rollback floor) and the highest
    // min-supported floor it has ever been told about (so we keep enforcing a forced
    // update even if a later payload omits/lowers the floor).
    private const val PREFS = "hw_update"
    private const val KEY_MAX_SEEN = "max_version_seen"
    private const val KEY_MIN_FLOOR = "min_floor_seen"

    /**
     * The versionCode of the currently-INSTALLED package, read from
     * [android.content.pm.PackageManager].
     *
     * Android rejects a sideloaded APK whose versionCode is not strictly greater
     * than the installed one, so offers are compared against this value.
     * Falls back to 0 (so any positive offer looks newer) if the read fails.
     */
    fun installedVersionCode(context: Context): Long = try {
        PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0),
        )
    } catch (_: Throwable) {
        0L
    }

    /**
     * Fetch + verify the signed version manifest, enforce signature / rollback / URL
     * checks, and return an [UpdateInfo] if the signed latest has a strictly higher
     * versionCode than the installed one and is not older than any versionCode we've
     * previously accepted. Returns null on failure or when already current.
     */
    fun check(context: Context): UpdateInfo? = (checkDetailed(context) as? CheckResult.Available)?.info

    /**
     * Separates a failed check from being current; check() collapses both to null.
     */
    sealed interface CheckResult {
        data class Available(val info: UpdateInfo) : CheckResult
        object UpToDate : CheckResult
        object Failed : CheckResult
    }

    fun checkDetailed(context: Context): CheckResult {
        // Compare against the INSTALLED package's versionCode: Android only installs a
        // build that is newer than what's installed.
        val installedCode = installedVersionCode(context)
        val raw = fetch() ?: return CheckResult.Failed
        val payload = SignedPayload.verifyAndExtract(raw) ?: return CheckResult.Failed
        val json = try { JSONObject(payload) } catch (_: Throwable) { null } ?: return CheckResult.Failed
        // Missing or non-numeric values default to -1, and together with 0 they fail the next
        // check.
        val versionCode = json.optLong("versionCode", -1L)
        if (versionCode <= 0) return CheckResult.Failed

        val url = json.optString("url")
        // Lowercased before the HEX64 match, so uppercase digests are accepted. A missing key
        // yields an empty string, which fails the match.
        val sha256 = json.optString("sha256").lowercase()
        // Advertised signing-cert SHA-256, normalized to lowercase hex without colons.
        val signer = json.optString("signerSha256").replace(":", "").lowercase()
        if (!url.startsWith("https://") || !HEX64.matches(sha256) || !HEX64.matches(signer)) {
            return CheckResult.Failed
        }

        // Rollback rejection. Refuse anything older than the highest versionCode we've
        // ever accepted (a replayed stale-but-validly-signed manifest), and advance our local
        // floors as we learn about newer/forced releases; idempotent on retries.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val maxSeen = prefs.getLong(KEY_MAX_SEEN, 0L)
        // Only a strictly lower code is rejected, so a retry of the same manifest passes. A
        // rejected one reports UpToDate, not Failed: with maxSeen 42, a payload of 41 returns
        // UpToDate and 42 goes on.
        if (versionCode < maxSeen) {
            return CheckResult.UpToDate
        }
        // Written only when higher, so repeated checks don't rewrite it. This runs before the
        // installed-version comparison, so the floor advances even when no update is offered.
        if (versionCode > maxSeen) prefs.edit().putLong(KEY_MAX_SEEN, versionCode).apply()

        // Enforce the higher of the signed floor and any floor we've already persisted, so a
        // sub-floor device is always offered the forced update.
        val minSupported = maxOf(
            json.optLong("minSupportedVersionCode", 0L),
            prefs.getLong(KEY_MIN_FLOOR, 0L),
        )
        // minSupported is already at least the stored floor, so this writes only when the signed
        // floor is higher. With stored 30: signed 35 stores 35, and signed 20 keeps 30.
        if (minSupported > prefs.getLong(KEY_MIN_FLOOR, 0L)) {
            prefs.edit().putLong(KEY_MIN_FLOOR, minSupported).apply()
        }

        // Only offer a build that is STRICTLY newer than what's installed; the rollback /
        // min-floor bookkeeping above has already run against the server manifest.
        if (versionCode <= installedCode) return CheckResult.UpToDate

        return CheckResult.Available(
            UpdateInfo(
                versionCode = versionCode,
                versionName = json.optString("versionName"),
                url = url,
                sha256 = sha256,
                sizeBytes = json.optLong("sizeBytes", 0L),
                changelog = json.optString("changelog"),
                // mandatory if the signed payload says so, or if we're below the (now-known) floor.
                mandatory = json.optBoolean("mandatory", false) || installedCode < minSupported,
                signerSha256 = signer,
            ),
        )
    }

    private fun fetch(): String? = try {
        val url = URL("$BASE_URL/api/app-version")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            // Milliseconds, so 8 s for connecting and 8 s for each read.
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("User-Agent", "Welrimex")
            setRequestProperty("Accept", "application/json")
        }
        try {
            // Any status other than 200 yields null, which checkDetailed reports as Failed.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) null else conn.inputStream.reader().buffered().readText()
        } finally {
            conn.disconnect()
        }
    } catch (_: Throwable) { null }

    data class UpdateInfo(
        val versionCode: Long,
        val versionName: String,
        val url: String,
        val sha256: String,
        val sizeBytes: Long,
        val changelog: String,
        val mandatory: Boolean,
        /** Advertised signing-cert SHA-256 (lowercase hex, no colons). */
        val signerSha256: String,
    )
}
