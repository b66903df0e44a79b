package com.welrimex.app.ui

import androidx.compose.runtime.Stable
import com.welrimex.app.data.UsageReport

/** What the Data Advisor loaded: MOBILE + WIFI usage reports plus the
 *  matching daily series for each network. */
@Stable
internal data class AdvisorData(
    val mobile: UsageReport,
    val wifi: UsageReport,
    val mobileDaily: List<Float>,
    val wifiDaily: List<Float>,
)
