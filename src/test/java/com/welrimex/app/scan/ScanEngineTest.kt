/*
 * Runs ScanEngine over hand-made detectors to check how findings from several Detector instances
 * are merged and ordered by severity, and how a thrown error becomes a finding of its own.
 */
package com.welrimex.app.scan

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScanEngineTest {
    private fun detector(id: String, vararg severities: Severity) = object : Detector {
        override val id = id
        // Each finding's title is the detector id and the severity, for example "a HIGH", so the
        // expected order can be read from the titles.
        override fun run(context: Context) = severities.map { Finding(it, "$id $it", "") }
    }

    @Test
    fun findingsComeMostUrgentFirstAndAFailingCheckIsReportedAsSkipped() {
        val broken = object : Detector {
            override val id = "broken"
            override fun run(context: Context): List<Finding> = error("no access")
        }
        val result = ScanEngine(listOf(detector("a", Severity.LOW, Severity.HIGH), broken, detector("b", Severity.CRITICAL, Severity.HIGH)))
            .scan(RuntimeEnvironment.getApplication())
        // Equal severities keep detector order (a before b), and the skipped check sorts after
        // LOW.
        assertEquals(listOf("b CRITICAL", "a HIGH", "b HIGH", "a LOW", "Check skipped: broken"), result.findings.map { it.title })
        assertEquals("no access", result.findings.last().detail)
        assertEquals(Severity.CRITICAL, result.highestSeverity)
    }
}
