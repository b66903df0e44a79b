/*
 * Builds a UssdStep from a JSON object. Missing strings read as empty, and a blank regex or
 * extractLabel becomes null. A matcher is built only when a "matcher" object is present.
 */
package com.welrimex.app.bundles

import org.json.JSONException
import org.json.JSONObject

/**
 * One action in a recipe: a USSD dial plus an optional response matcher.
 * [moneyAffecting] marks steps that spend money.
 */
data class UssdStep(
    val code: String,
    val label: String,
    val matcher: ResponseMatcher? = null,
    val extractLabel: String? = null,
    val moneyAffecting: Boolean = false,
) {
    companion object {
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): UssdStep {
            val m = o.optJSONObject("matcher")
            return UssdStep(
                code = o.optString("code"),
                label = o.optString("label"),
                matcher = m?.let {
                    // When "keywords" is absent, the range is 0 until 0, so the keyword list is
                    // empty and arr!! is never reached.
                    val arr = it.optJSONArray("keywords")
                    ResponseMatcher(
                        keywords = (0 until (arr?.length() ?: 0)).map { i -> arr!!.getString(i) },
                        regex = it.optString("regex").ifBlank { null },
                    )
                },
                extractLabel = o.optString("extractLabel").ifBlank { null },
                moneyAffecting = o.optBoolean("moneyAffecting", false),
            )
        }
    }
}
