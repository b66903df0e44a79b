package com.welrimex.app.ui

import android.content.Context
import com.welrimex.fraudshield.FraudShield
import com.welrimex.fraudshield.LinkVerdict
import com.welrimex.fraudshield.ThreatIntel
import kotlinx.coroutines.CoroutineScope

// Coroutine block that checks the entered text against the given threat intel.
internal fun checkTextVerdict(
    context: Context,
    text: String,
    i: ThreatIntel
): suspend CoroutineScope.() -> List<LinkVerdict> = {
    FraudShield.checkText(text, i)
}
