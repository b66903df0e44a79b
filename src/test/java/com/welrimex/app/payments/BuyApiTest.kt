/*
 * Checks BuyApi.normalizeMsisdn. A 234 country prefix or a missing leading zero becomes the
 * 11-digit, 0-prefixed form. A 06 prefix, a number one digit short or a blank string yields null.
 */
package com.welrimex.app.payments

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BuyApiTest {
    @Test
    fun normalizesNigerianNumbersAndRejectsTheRest() {
        assertEquals("08012345678", BuyApi.normalizeMsisdn("+234 801 234 5678"))
        assertEquals("08012345678", BuyApi.normalizeMsisdn("2348012345678"))
        assertEquals("09012345678", BuyApi.normalizeMsisdn("901-234-5678"))
        assertEquals("07012345678", BuyApi.normalizeMsisdn("0701 234 5678"))
        assertNull(BuyApi.normalizeMsisdn("06012345678"))
        assertNull(BuyApi.normalizeMsisdn("0801234567"))
        assertNull(BuyApi.normalizeMsisdn(" "))
    }
}
