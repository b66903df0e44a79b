package com.welrimex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.welrimex.app.analytics.Analytics
import com.welrimex.app.analytics.Onboarding
import com.welrimex.app.data.SimSampleWorker
import com.welrimex.app.entitlement.Entitlement
import com.welrimex.app.firewall.ConnectionLog
import com.welrimex.app.firewall.HushVpnService
import com.welrimex.app.fraudshield.PendingShare
import com.welrimex.app.household.HouseholdSync
import com.welrimex.app.join.JoinLink
import com.welrimex.app.join.PendingJoin
import com.welrimex.app.nearby.LocalIdentity
import com.welrimex.app.nearby.NearbyRepository
import com.welrimex.app.payments.PendingPay
import com.welrimex.app.trail.TrailStore
import com.welrimex.app.wallet.WalletAutoTopUp
import com.welrimex.app.work.WorkApi

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scheduling failures must not block startup.
        runCatching { SimSampleWorker.schedule(this) }
        // Make sure this device's local identity exists and the nearby repository is ready.
        LocalIdentity.ensure(this)
        NearbyRepository.init(this)
        TrailStore.init(this)
        Analytics.beacon(this)
        Analytics.event(this, "app_open")
        // Idempotent: only the first call per install records the start of onboarding.
        Onboarding.markStarted(this)
        Entitlement.refreshAsync(this)
        ConnectionLog.attach(this)
        // On a cold start this runs here and again from onResume, so both calls happen on the
        // first launch.
        HushVpnService.restartIfEnabled(this, forceForEnrolled = true)
        WorkApi.refreshAsync(this)
        // Pull household-shared decisions off the main thread; failures are ignored.
        Thread { runCatching { HouseholdSync.run(this) } }.start()
        // Capture deep links and shared text from the launch intent before first compose.
        PendingPay.set(payRefFrom(intent))
        // A null result is passed straight through here. onNewIntent only sets a value that was
        // actually found.
        PendingJoin.set(JoinLink.parse(intent?.data?.toString()))
        PendingShare.set(sharedTextFrom(intent))
        setContent { App() }
    }

    override fun onResume() {
        super.onResume()
        HushVpnService.restartIfEnabled(this)
        WalletAutoTopUp.maybeTrigger(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Adopt the new intent as the current one.
        setIntent(intent)
        // Only a matching link overwrites the pending value, so an unrelated intent leaves an
        // earlier pending pay, join or share in place.
        payRefFrom(intent)?.let { PendingPay.set(it) }
        JoinLink.parse(intent.data?.toString())?.let { PendingJoin.set(it) }
        sharedTextFrom(intent)?.let { PendingShare.set(it) }
    }

    /**
     * The non-blank `ref` query param from a `welrimex://pay?...&ref=<code>` VIEW deep link,
     * or null if this isn't a pay link.
     */
    private fun payRefFrom(intent: Intent?): String? {
        if (intent?.data == null || intent.action != Intent.ACTION_VIEW) return null
        // The early return above already handled a null data, so this cannot be null.
        val uri = intent.data!!
        if (uri.scheme != "welrimex" || uri.host != "pay") return null
        return uri.getQueryParameter("ref")?.takeIf { it.isNotBlank() }
    }

    /** Text shared INTO Welrimex from another app (Android share sheet), else null. */
    private fun sharedTextFrom(intent: Intent?): String? {
        if (intent?.action != Intent.ACTION_SEND || intent.type != "text/plain") return null
        return intent.getStringExtra(Intent.EXTRA_TEXT)?.takeIf { it.isNotBlank() }
    }
}
