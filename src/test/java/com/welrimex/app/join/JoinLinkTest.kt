package com.welrimex.app.join

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JoinLinkTest {
    @Test
    fun parsesBothLinkFormsAndBareCodes() {
        assertEquals(JoinTarget("work", "AB12"), JoinLink.parse("https://join.example/join?code=ab12&type=Work"))
        assertEquals(JoinTarget("household", "XYZ9"), JoinLink.parse(JoinLink.deepLink("", "XYZ9")))
        assertEquals(JoinTarget("household", "AB12"), JoinLink.parse(" ab12 "))
    }

    @Test
    fun rejectsOtherHostsAndIllShapedCodes() {
        assertNull(JoinLink.parse("https://evil.example/join?code=AB12"))
        assertNull(JoinLink.parse("welrimex://join?type=work&code=A-1"))
        assertNull(JoinLink.parse("welrimex://join?type=work"))
        assertNull(JoinLink.parse("abc"))
    }
}
