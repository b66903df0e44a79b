package com.welrimex.app.firewall

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HostRulesTest {
    @Test
    fun aBlockWinsOverAnAllowAndCoversSubdomains() {
        val blocks = setOf("ads.example.com")
        val allows = setOf("example.com")
        assertEquals(HostDecision.BLOCK, HostRules.decide("x.ads.example.com", blocks, allows))
        assertEquals(HostDecision.ALLOW, HostRules.decide("www.example.com", blocks, allows))
        assertEquals(HostDecision.NONE, HostRules.decide("badexample.com", blocks, allows))
    }

    @Test
    fun hostRulesAreStoredNormalizedAndMoveBetweenLists() {
        val ctx = RuntimeEnvironment.getApplication()
        FirewallPrefs.addHostBlock(ctx, "https://Tracker.example.com/path")
        assertEquals(setOf("tracker.example.com"), FirewallPrefs.hostBlock(ctx))
        FirewallPrefs.addHostAllow(ctx, "tracker.example.com")
        assertEquals(emptySet<String>(), FirewallPrefs.hostBlock(ctx))
        assertEquals(setOf("tracker.example.com"), FirewallPrefs.hostAllow(ctx))
        FirewallPrefs.removeHostRule(ctx, "*.tracker.example.com")
        assertEquals(emptySet<String>(), FirewallPrefs.hostAllow(ctx))
    }
}
