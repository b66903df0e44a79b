package com.welrimex.app.bundles

/** One response received while walking a flow. */
data class StepResult(
    val label: String,
    val rawResponse: String,
    /** Value extracted from this response, if any. */
    val extracted: String? = null,
    val extractLabel: String? = null,
)
