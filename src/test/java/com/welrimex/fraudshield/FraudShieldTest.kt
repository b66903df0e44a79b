/*
 * Checks FraudShield against one bank and a list naming evil.example: scanApps must tell copied
 * bank apps from look-alikes, and check must rate a listed or blocked host as DANGER.
 */
package com.welrimex.fraudshield

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FraudShieldTest {
    private val bank = BankApp("com.bank.app", listOf("mybank"), listOf("aa11"), listOf("mybank.com"))
    private val intel = ThreatIntel(listOf("evil.example"), emptyList(), listOf(bank))

    @Test
    fun clonedBankAppsAreDangerAndLookAlikesSuspicious() {
        val found = FraudShield.scanApps(listOf(
            InstalledApp("com.fake.bank", "MyBank Login", null),
            InstalledApp("com.bank.app", "MyBank", "bb22"),
            InstalledApp("com.bank.lite", "mybank lite", "AA11"),
            InstalledApp("com.other", "Notes", null),
        ), intel)
        // The look-alike comes first in the input, so the results must be reordered with DANGER
        // first. The "com.bank.lite" app with "AA11" must stay unflagged, so it matches the listed
        // "aa11" regardless of case.
        assertEquals(listOf("com.bank.app" to Risk.DANGER, "com.fake.bank" to Risk.SUSPICIOUS), found.map { it.pkg to it.risk })
        assertTrue(FraudShield.scanApps(listOf(InstalledApp("com.bank.app", "MyBank", "AA11")), intel).isEmpty())
    }

    @Test
    fun aKnownMaliciousOrBlockedHostIsDangerous() {
        val v = FraudShield.check("https://login.evil.example/x", intel) { it == "login.evil.example" }
        assertEquals(Risk.DANGER, v.risk)
        // The full subdomain is reported as the host, yet it still counts as on the evil.example
        // list.
        assertEquals("login.evil.example", v.host)
        assertTrue(v.reasons.containsAll(listOf("On the known-malicious list.", "Matches a blocked tracker/malware domain.")))
    }
}
