/*
 * Formats one step as its label, a colon and a newline, then the extracted text, or the raw
 * response when nothing was extracted.
 */
package com.welrimex.app.ui

import com.welrimex.app.bundles.StepResult

internal object StepSummary : ((StepResult) -> CharSequence) {
    override fun invoke(step: StepResult): CharSequence {
        return (step.label + ":\n" + (step.extracted ?: step.rawResponse))
    }
}
