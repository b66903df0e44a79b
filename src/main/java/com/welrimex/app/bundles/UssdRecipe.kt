/*
 * Describes one catalog entry as an immutable value and builds it from a JSON object, filling
 * absent keys with defaults instead of failing. Each element of the steps array is parsed by
 * UssdStep.fromJson, and macro strings keep their array order.
 */
package com.welrimex.app.bundles

import org.json.JSONArray
import org.json.JSONObject

/**
 * A catalog entry, parsed from a JSON recipe object.
 */
data class UssdRecipe(
    val id: String,
    val network: String,
    val category: String,
    val tier: UssdTier,
    val label: String,
    val description: String = "",
    val steps: List<UssdStep> = emptyList(),
    val moneyAffecting: Boolean = false,
    val redLine: String? = null,
    val macro: List<String> = emptyList(),
) {
    companion object {
        /**
         * An absent id, label or description becomes an empty string, network falls back to "any",
         * category to "Other" and tier to "tier1". A missing steps or macro array yields an empty
         * list, while a steps element that is not an object makes getJSONObject throw.
         */
        fun fromJson(o: JSONObject): UssdRecipe = UssdRecipe(
            id = o.optString("id"),
            network = o.optString("network", "any"),
            category = o.optString("category", "Other"),
            tier = UssdTier.from(o.optString("tier", "tier1")),
            label = o.optString("label"),
            description = o.optString("description"),
            steps = (o.optJSONArray("steps") ?: JSONArray()).let { a ->
                (0 until a.length()).map { UssdStep.fromJson(a.getJSONObject(it)) }
            },
            moneyAffecting = o.optBoolean("moneyAffecting", false),
            // A blank red line means there is none.
            redLine = o.optString("redLine").takeIf { it.isNotBlank() },
            macro = (o.optJSONArray("macro") ?: JSONArray()).let { a ->
                (0 until a.length()).map { a.getString(it) }
            },
        )
    }
}
