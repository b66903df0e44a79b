/*
 * Runs the app's network clients against StubServer in one Robolectric test.
 * StubServer.ensureStarted must run before any client call. Each block then checks what a client
 * makes of the server's answers for entitlement, trail sharing, feedback, plan listing and
 * pricing.
 */
package com.welrimex.app.net

import com.welrimex.app.entitlement.Entitlement
import com.welrimex.app.entitlement.UnlockApi
import com.welrimex.app.feedback.FeedbackApi
import com.welrimex.app.payments.BuyApi
import com.welrimex.app.payments.CatalogApi
import com.welrimex.app.trail.TrailApi
import com.welrimex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StubServerTest {
    @Test
    fun appClientsReachTheStandInAndTheLicenceStaysLocked() {
        StubServer.ensureStarted()
        val ctx = RuntimeEnvironment.getApplication()

        // A token is registered, but the entitlement comes back unsigned, so nothing unlocks.
        assertNotNull(Entitlement.bearerToken(ctx))
        assertFalse(Entitlement.refresh(ctx))
        assertFalse(Entitlement.isUnlocked(ctx, "pro"))
        assertFalse(UnlockApi.checkout(ctx, "pro", "a@b.co").isSuccess)

        // A share asked for four hours gets the free hour; a follower joins it by its code.
        val share = TrailApi.createShare(ctx, "Walk home", ttlMins = 240)
        // The 240-minute request is cut short: the expiry must fall within 3,600,000 ms, one hour,
        // of now.
        assertTrue(share.expiresAt <= System.currentTimeMillis() + 3_600_000)
        // Joining with the lowercased code still finds the share, so codes match without regard to
        // case.
        assertEquals("Walk home", TrailApi.joinShare(ctx, share.code!!.lowercase(), "Ada").label)
        assertNull(TrailApi.fetchLive(ctx, share.ownerToken!!))

        assertTrue(FeedbackApi.submit(ctx, "Works well", "other", "").isSuccess)
        // The network key goes in upper case, while the plan codes come back lowercase and in this
        // order.
        assertEquals(listOf("mtn-1gb-7", "mtn-5gb-30"), BuyApi.fetchDataPlans(ctx, "MTN").plans.map { it.packageCode })
        assertEquals(2500, CatalogApi.priceFor(ctx, "pro"))
    }
}
