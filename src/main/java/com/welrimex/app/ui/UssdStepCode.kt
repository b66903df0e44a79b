package com.welrimex.app.ui

import com.welrimex.app.bundles.UssdStep

/** Selects a step's code, for joining the steps' codes. */
internal object UssdStepCode : Function1<UssdStep, CharSequence> {
    /**
     * The CharSequence return type matches the transform parameter of joinToString.
     */
    override fun invoke(s: UssdStep): CharSequence = s.code
}
