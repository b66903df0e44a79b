/*
 * Runs the app-scan click handler against a Robolectric package manager that holds one installed
 * app. It then checks the result the handler writes into the shared Compose state.
 */
package com.welrimex.app.ui

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.runtime.mutableStateOf
import com.welrimex.app.fraudshield.ThreatIntelRepo
import com.welrimex.fraudshield.AppFinding
import com.welrimex.fraudshield.Risk
import com.welrimex.fraudshield.ThreatIntel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppScanClickTest {
    @Test
    fun bankingAppScanFlagsAnInstalledLookAlike() {
        val ctx = RuntimeEnvironment.getApplication()
        // The package name and label copy a banking app's, and the default threat intel must rate
        // this look-alike SUSPICIOUS.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.kuda.loans"
            applicationInfo = ApplicationInfo().apply { packageName = "com.kuda.loans"; nonLocalizedLabel = "Kuda Loans" }
        })
        val scanning = mutableStateOf(false)
        val apps = mutableStateOf<List<AppFinding>?>(null)
        // runBlocking returns once the scan it launched has finished.
        runBlocking { AppScanClick(this, scanning, mutableStateOf<ThreatIntel?>(ThreatIntelRepo.defaults), ctx, apps)() }
        assertEquals(listOf("com.kuda.loans" to Risk.SUSPICIOUS), apps.value!!.map { it.pkg to it.risk })
        // The scanning flag must be cleared once the scan ends.
        assertFalse(scanning.value)
    }
}
