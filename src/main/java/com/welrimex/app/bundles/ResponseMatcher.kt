package com.welrimex.app.bundles

/**
 * Describes what a carrier USSD response should contain: a list of keywords
 * and an optional regex.
 */
data class ResponseMatcher(
    val keywords: List<String> = emptyList(),
    val regex: String? = null,
)
