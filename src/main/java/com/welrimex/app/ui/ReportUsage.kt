/*
 * Picks the usage source from networkMode. Only the value 0 means mobile, so any other value, such
 * as 1 or 2, gives the Wi-Fi report.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.welrimex.app.data.DataUsage
import com.welrimex.app.data.UsageReport

// Usage summary for the currently selected network type.
internal fun reportUsage(context: Context, networkMode: MutableIntState): UsageReport =
    if (networkMode.intValue == 0) {
        DataUsage.mobileUsage(context)
    } else {
        DataUsage.wifiUsage(context)
    }
