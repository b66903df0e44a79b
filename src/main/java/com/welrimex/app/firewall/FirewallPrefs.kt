/*
 * Persists firewall settings in one private SharedPreferences file, one key per setting. Each
 * getter reads the stored value with a fixed default, and each setter writes through apply(),
 * which commits in the background. Set-valued settings are copied on read and rebuilt on write:
 * toggles and host-rule edits read the current set, change a copy, then store it. Scheduled rules
 * are kept as a JSON string and converted through ScheduledRules.
 */
package com.welrimex.app.firewall

import android.content.Context
import android.content.SharedPreferences

/** 방화벽 전역 상태 — 키-값 영속. */
object FirewallPrefs {
    /**
     * File name; renaming it or any key below leaves earlier saved values unread, because every
     * read falls back to its default.
     */
    private const val PREFS = "welrimex_firewall"
    private const val KEY_BLOCKED = "blocked_packages"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_TRACKER = "tracker_block"
    private const val KEY_STRICT = "strict_block"
    private const val KEY_SURVIVAL = "survival_mode"
    private const val KEY_SURVIVAL_ALLOW = "survival_allow"
    private const val KEY_SCHED = "scheduled_rules"
    private const val KEY_HOST_BLOCK = "host_block"
    private const val KEY_HOST_ALLOW = "host_allow"
    private const val KEY_LOG_PERSIST = "log_persist"
    private const val KEY_BL_TIME = "blocklist_time"
    private const val KEY_BL_COUNT = "blocklist_count"

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * toSet() hands the caller its own copy instead of the instance SharedPreferences returned,
     * which must not be modified; a missing key yields an empty set.
     */
    fun blocked(c: Context): Set<String> =
        prefs(c).getStringSet(KEY_BLOCKED, emptySet())?.toSet().orEmpty()

    fun setBlocked(c: Context, pkgs: Set<String>) {
        prefs(c).edit().putStringSet(KEY_BLOCKED, pkgs).apply()
    }

    /**
     * Flips membership: add() returns false when pkg is already present, so it is removed instead.
     * Example: from {a}, toggling a gives {} and toggling b gives {a, b}. The returned set is the
     * one written.
     */
    fun toggle(c: Context, pkg: String): Set<String> {
        val s = blocked(c).toMutableSet()
        if (!s.add(pkg)) s.remove(pkg)
        setBlocked(c, s)
        return s
    }

    fun isEnabled(c: Context) = prefs(c).getBoolean(KEY_ENABLED, false)

    fun setEnabled(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean(KEY_ENABLED, on).apply()
    }

    // ── 트래커 차단 토글 — 기본 ON ──
    fun isTrackerBlock(c: Context) = prefs(c).getBoolean(KEY_TRACKER, true)

    fun setTrackerBlock(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean(KEY_TRACKER, on).apply()
    }

    // ── 엄격 차단 — 기본 OFF ──
    fun isStrictBlock(c: Context) = prefs(c).getBoolean(KEY_STRICT, false)

    fun setStrictBlock(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean(KEY_STRICT, on).apply()
    }

    // ── 생존 모드 — 기본 OFF ──
    fun isSurvival(c: Context) = prefs(c).getBoolean(KEY_SURVIVAL, false)
    fun setSurvival(c: Context, on: Boolean) =
        prefs(c).edit().putBoolean(KEY_SURVIVAL, on).apply()

    /** 생존 모드에서 허용되는 패키지. */
    fun survivalAllow(c: Context): Set<String> =
        prefs(c).getStringSet(KEY_SURVIVAL_ALLOW, emptySet())?.toSet().orEmpty()

    /**
     * Same flip-and-store as toggle, applied to the survival allow set.
     */
    fun toggleSurvivalAllow(c: Context, pkg: String): Set<String> {
        val s = survivalAllow(c).toMutableSet()
        if (!s.add(pkg)) s.remove(pkg)
        prefs(c).edit().putStringSet(KEY_SURVIVAL_ALLOW, s).apply()
        return s
    }

    // ── 예약 규칙 (원본 JSON 저장, Rule 객체로 역직렬화) ──
    fun scheduledRulesJson(c: Context): String =
        prefs(c).getString(KEY_SCHED, "").orEmpty()

    fun setScheduledRulesJson(c: Context, json: String) {
        prefs(c).edit().putString(KEY_SCHED, json).apply()
    }

    /**
     * Parses on every call with nothing cached, so each read reflects the latest stored JSON.
     */
    fun scheduledRules(c: Context): List<Rule> =
        ScheduledRules.fromJson(scheduledRulesJson(c))

    fun setScheduledRules(c: Context, rules: List<Rule>) =
        setScheduledRulesJson(c, ScheduledRules.toJson(rules))

    // ── 커스텀 호스트 규칙 (정규화된 호스트의 Set) ──
    fun hostBlock(c: Context): Set<String> =
        prefs(c).getStringSet(KEY_HOST_BLOCK, emptySet())?.toSet().orEmpty()

    fun hostAllow(c: Context): Set<String> =
        prefs(c).getStringSet(KEY_HOST_ALLOW, emptySet())?.toSet().orEmpty()

    /** 호스트를 block 리스트에 추가, allow 에서 제거. 빈 입력은 no-op. */
    fun addHostBlock(c: Context, host: String) {
        val h = HostRules.normalize(host).ifBlank { return }
        prefs(c).edit()
            .putStringSet(KEY_HOST_BLOCK, hostBlock(c) + h)
            .putStringSet(KEY_HOST_ALLOW, hostAllow(c) - h)
            .apply()
    }

    fun addHostAllow(c: Context, host: String) {
        // Mirror of addHostBlock: the host joins allow and leaves block.
        val h = HostRules.normalize(host).ifBlank { return }
        prefs(c).edit()
            .putStringSet(KEY_HOST_ALLOW, hostAllow(c) + h)
            .putStringSet(KEY_HOST_BLOCK, hostBlock(c) - h)
            .apply()
    }

    /** 두 리스트에서 host 제거 — 미정의 상태로 복귀. */
    fun removeHostRule(c: Context, host: String) {
        // Normalizes like the add methods, so the same raw text removes the entry it created.
        val h = HostRules.normalize(host)
        prefs(c).edit()
            .putStringSet(KEY_HOST_BLOCK, hostBlock(c) - h)
            .putStringSet(KEY_HOST_ALLOW, hostAllow(c) - h)
            .apply()
    }

    // ── 로그 영속 — 기본 OFF ──
    fun isLogPersistEnabled(c: Context) = prefs(c).getBoolean(KEY_LOG_PERSIST, false)
    fun setLogPersist(c: Context, on: Boolean) =
        prefs(c).edit().putBoolean(KEY_LOG_PERSIST, on).apply()

    // ── 블록리스트 갱신 추적 ──
    fun blocklistUpdated(c: Context): Long = prefs(c).getLong(KEY_BL_TIME, 0L)

    fun blocklistCount(c: Context) = prefs(c).getInt(KEY_BL_COUNT, 0)

    /**
     * Count and time are written in one edit so they change together; time reads as 0 until first
     * set.
     */
    fun setBlocklistMeta(c: Context, count: Int, time: Long) =
        prefs(c).edit().putInt(KEY_BL_COUNT, count).putLong(KEY_BL_TIME, time).apply()
}
