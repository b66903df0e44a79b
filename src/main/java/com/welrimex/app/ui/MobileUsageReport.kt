/*
 * A suspending function object that delegates to DataUsage.mobileUsage with its held context and
 * returns the resulting UsageReport.
 */
package com.welrimex.app.ui

import android.content.Context

import com.welrimex.app.data.DataUsage
import com.welrimex.app.data.UsageReport

import kotlinx.coroutines.CoroutineScope

internal class MobileUsageReport(
    private val context: Context,
) : suspend (CoroutineScope) -> UsageReport {
    override suspend fun invoke(scope: CoroutineScope): UsageReport = DataUsage.mobileUsage(context)
}
