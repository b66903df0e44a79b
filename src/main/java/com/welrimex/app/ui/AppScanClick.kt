/*
 * Scans the installed packages against the loaded threat intel and publishes the findings as
 * Compose state. AppScanClick serves as a click handler: it raises the scanning flag, builds the
 * package list with installedApps on the IO dispatcher, and passes that list with the intel to
 * FraudShield.scanApps. It then stores the result in apps and clears the flag.
 */
package com.welrimex.app.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.MutableState
import com.welrimex.fraudshield.FraudShield
import com.welrimex.fraudshield.AppFinding
import com.welrimex.fraudshield.InstalledApp
import com.welrimex.fraudshield.ThreatIntel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Scans the installed apps against the loaded threat intel off the main thread. */
internal class AppScanClick(
    private val scope: CoroutineScope,
    private val scanning: MutableState<Boolean>,
    private val intel: MutableState<ThreatIntel?>,
    private val context: Context,
    private val apps: MutableState<List<AppFinding>?>,
) : () -> Unit {
    override fun invoke() {
        scanning.value = true
        scope.launch {
            val res = withContext(Dispatchers.IO) {
                // The intel is read once, inside the IO block. If none is loaded, no packages are
                // queried and an empty list is published rather than null.
                val i = intel.value
                if (i == null) emptyList() else FraudShield.scanApps(installedApps(context), i)
            }
            // The code resumes on the scope's own dispatcher. It writes the findings before it
            // clears the flag, so the results are already in place when scanning turns false.
            apps.value = res
            scanning.value = false
        }
    }
}

/** Installed packages with their label and signing-certificate digest, as FraudShield.scanApps takes them. */
internal fun installedApps(context: Context): List<InstalledApp> {
    val pm = context.packageManager
    // Android P (API 28) and later use GET_SIGNING_CERTIFICATES and signingInfo. Older releases
    // fall back to the deprecated GET_SIGNATURES and the signatures array, with the same version
    // check repeated per package below.
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
                else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    return pm.getInstalledPackages(flags).map { p ->
        val signer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.signingInfo?.apkContentsSigners?.firstOrNull()
                     else @Suppress("DEPRECATION") p.signatures?.firstOrNull()
        // Only the first signer is hashed. A package with no signing data or application info
        // still yields an entry, with a null digest or an empty label.
        InstalledApp(
            pkg = p.packageName,
            label = p.applicationInfo?.loadLabel(pm)?.toString().orEmpty(),
            signerSha256 = signer?.let { FraudShield.sha256Hex(it.toByteArray()) },
        )
    }
}
