/*
 * Decides which packages a list of block rules covers for a given network state and clock, and
 * also stores and displays those rules. matches is the core check, and isBlocked and blockedNow
 * apply it to one package or to every rule. toJson and fromJson convert a rule list to and from a
 * JSON array. parseCached wraps fromJson so that reading the same stored string again skips
 * reparsing. describe turns one rule into a one-line summary.
 */
package com.welrimex.app.firewall

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure recurring-rule evaluation: "which packages should be blocked right now,
 * given the current network and clock".
 */
object ScheduledRules {

    /**
     * A rule applies only if at least one of its selected networks is active; only then is the
     * window checked, and a null window means any time. For example, a Wi-Fi-only rule with window
     * 22:00–07:00 matches on Wi-Fi at minute 30.
     */
    fun matches(r: Rule, ctx: RuleContext): Boolean {
        val networkMatch =
            (r.onMobile && ctx.onMobile) || (r.onWifi && ctx.onWifi)
        if (!networkMatch) return false
        val window = r.window
        return window == null || window.contains(ctx.minuteOfDay, ctx.dayOfWeek)
    }

    fun isBlocked(pkg: String, rules: List<Rule>, ctx: RuleContext): Boolean =
        rules.any { it.pkg == pkg && matches(it, ctx) }

    /**
     * All distinct packages any [rules] entry blocks right now.
     */
    fun blockedNow(rules: List<Rule>, ctx: RuleContext): Set<String> =
        rules.asSequence().filter { matches(it, ctx) }.map { it.pkg }.toSet()

    // ---- Serialization ----

    fun toJson(rules: List<Rule>): String {
        val arr = JSONArray()
        for (r in rules) {
            val o = JSONObject()
            o.put("pkg", r.pkg)
            o.put("onMobile", r.onMobile)
            o.put("onWifi", r.onWifi)
            // A null window writes no time keys, and fromJson restores a null window when
            // "startMin" is absent.
            r.window?.let { w ->
                o.put("startMin", w.startMin)
                o.put("endMin", w.endMin)
                o.put("days", JSONArray(w.days.sorted()))
            }
            arr.put(o)
        }
        return arr.toString()
    }

    fun fromJson(s: String?): List<Rule> {
        if (s.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(s)
            val out = mutableListOf<Rule>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Entries that are not objects, or that have a blank or missing pkg, are skipped
                // without failing the rest of the list.
                val pkg = o.optString("pkg").takeIf { it.isNotBlank() } ?: continue
                val window = if (o.has("startMin")) {
                    val daysArr = o.optJSONArray("days")
                    val days = mutableSetOf<Int>()
                    // A missing days array gives an empty set, which TimeWindow treats as every
                    // day.
                    if (daysArr != null) for (j in 0 until daysArr.length()) days.add(daysArr.optInt(j))
                    TimeWindow(o.optInt("startMin"), o.optInt("endMin"), days)
                } else null
                out.add(
                    Rule(
                        pkg = pkg,
                        onMobile = o.optBoolean("onMobile", true),
                        onWifi = o.optBoolean("onWifi", false),
                        window = window,
                    )
                )
            }
            out
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Last parsed JSON string and its result, published together; the same input returns the
    // cached list.
    @Volatile private var cache: Pair<String, List<Rule>>? = null

    fun parseCached(json: String?): List<Rule> {
        val key = json ?: ""
        // The key and the list are read from one volatile Pair, so they always belong together.
        cache?.let { if (it.first == key) return it.second }
        val parsed = fromJson(json)
        cache = key to parsed
        return parsed
    }

    // ---- Display ----

    fun describe(r: Rule): String {
        val networks = when {
            r.onMobile && r.onWifi -> "mobile & Wi-Fi"
            r.onMobile -> "mobile data"
            r.onWifi -> "Wi-Fi"
            else -> "no network"
        }
        val window = r.window ?: return "Blocked on $networks"
        // For example, startMin 1320 formats as 22:00.
        val from = String.format("%02d:%02d", window.startMin / 60, window.startMin % 60)
        val until = String.format("%02d:%02d", window.endMin / 60, window.endMin % 60)
        val daysDesc = when {
            // Set equality ignores order, so days {6,2,3,4,5} still reads as Mon–Fri.
            window.days.isEmpty() || window.days.size == 7 -> "every day"
            window.days == setOf(2, 3, 4, 5, 6) -> "Mon–Fri"
            window.days == setOf(1, 7) -> "weekends"
            else -> window.days.sorted().joinToString(",") { dayShort(it) }
        }
        return "Blocked on $networks · $from–$until · $daysDesc"
    }

    /**
     * Values outside 1..7 display as "?".
     */
    private fun dayShort(d: Int) = when (d) {
        1 -> "Sun"; 2 -> "Mon"; 3 -> "Tue"; 4 -> "Wed"
        5 -> "Thu"; 6 -> "Fri"; 7 -> "Sat"; else -> "?"
    }
}
