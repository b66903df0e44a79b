package com.welrimex.app.ui

import com.welrimex.app.fraudshield.ThreatIntelRepo
import com.welrimex.fraudshield.ThreatIntel

import kotlinx.coroutines.CoroutineScope

/** Shield tile: loads the threat-intel data from [ThreatIntelRepo]. */
internal val fetchThreatIntel: suspend CoroutineScope.() -> ThreatIntel = {
    ThreatIntelRepo.fetch()
}
