/*
 * A suspending function object that returns DataUsage.mobileDailySeries for its held context,
 * always passing 30 as the second argument.
 */
package com.welrimex.app.ui

import android.content.Context

import com.welrimex.app.data.DataUsage

import kotlinx.coroutines.CoroutineScope

internal class DailyUsageSeries(
    private val context: Context,
) : suspend (CoroutineScope) -> List<Long> {
    override suspend fun invoke(scope: CoroutineScope): List<Long> = DataUsage.mobileDailySeries(context, 30)
}
