package com.welrimex.app.ui

import com.welrimex.app.bundles.StepResult

/** Renders a step as `"label:\n<extracted or raw>"`. */
internal object StepResultSummary : Function1<StepResult, CharSequence> {
    /**
     * A null extracted value falls back to rawResponse; an empty but non-null extracted value is
     * shown as is.
     */
    override fun invoke(r: StepResult): CharSequence = "${r.label}:\n${r.extracted ?: r.rawResponse}"
}
