package com.welrimex.app.data

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.welrimex.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrafficStats

@RunWith(RobolectricTestRunner::class)
class SimSampleWorkerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aLaunchSchedulesTheSimSampleAndItsRunRecordsTheCounter() {
        ShadowTrafficStats.setMobileRxBytes(1000)
        ShadowTrafficStats.setMobileTxBytes(24)
        // A device starts the manifest's providers with the process; Robolectric does on first use.
        ctx.contentResolver.acquireContentProviderClient("com.welrimex.app.androidx-startup")!!.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("sim_sample").get().size)
            val deadline = System.currentTimeMillis() + 10_000
            while (SimUsageEstimator.trackingSince(ctx) == 0L && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            assertTrue(SimUsageEstimator.trackingSince(ctx) > 0)
        }
    }
}
