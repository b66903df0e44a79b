package com.welrimex.app.bundles

import android.Manifest
import android.content.Context
import android.os.Handler
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTelephonyManager
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UssdRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun safetyRefusesBankingRootsAndGatesAllButReadOnly() {
        assertTrue(UssdSafety.mustRefuse("*737*1*5000#"))
        assertTrue(UssdSafety.mustRefuse("*894#"))
        assertFalse(UssdSafety.mustRefuse("*7370#"))
        assertFalse(UssdSafety.requiresConfirm("*323*4#"))
        assertTrue(UssdSafety.requiresConfirm("*606#"))
        assertTrue(UssdSafety.requiresConfirm("*3100#"))
    }

    private fun run(recipe: UssdRecipe, confirmed: Boolean): RecipeRunner.Result? {
        var out: RecipeRunner.Result? = null
        RecipeRunner.run(ctx, recipe, null, confirmed) { out = it }
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        return out
    }

    @Test
    fun recipesNeedConfirmationRefuseRedLinesAndStopAtTheFailedStep() {
        val byId = UssdCatalog.defaultRecipes.associateBy { it.id }
        val borrow = byId.getValue("mtn_borrow_airtime")
        assertTrue(RecipeRunner.needsConfirm(borrow))
        assertFalse(RecipeRunner.needsConfirm(byId.getValue("mtn_data_balance")))
        assertEquals(RecipeRunner.Result.NeedsConfirm, run(borrow, confirmed = false))
        val share = run(byId.getValue("mtn_share_airtime"), confirmed = true) as RecipeRunner.Result.RedLineRefused
        assertEquals("*321#", share.firstCode)
        // Without the phone permission the first step fails, naming its code.
        val balance = run(byId.getValue("mtn_data_balance"), confirmed = false) as RecipeRunner.Result.Failure
        assertEquals("*323*4#", balance.failedCode)
        assertTrue(balance.steps.isEmpty())
    }

    @Test
    @Config(shadows = [UssdRulesTest.NetworkReplies::class])
    fun macroRunsItsLegsInOrderReadingEachReply() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.CALL_PHONE)
        val recipes = UssdCatalog.defaultRecipes.associateBy { it.id }
        val progress = mutableListOf<Pair<Int, Int>>()
        var out: RecipeRunner.Result? = null
        RecipeRunner.runMacro(ctx, recipes.getValue("macro_check_everything_mtn"), recipes, null, { i, n -> progress += i to n }) { out = it }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(listOf(1 to 3, 2 to 3, 3 to 3), progress)
        // The number check gets a reply without a number, so the macro stops there with what it read.
        val failed = out as RecipeRunner.Result.Failure
        assertEquals("*123*1*1#", failed.failedCode)
        assertEquals(listOf("2.5GB", null, null), failed.steps.map { it.extracted })
        assertEquals("data_balance", failed.steps[0].extractLabel)
    }

    /** The network's replies, through the telephony service's shadow. */
    @Implements(TelephonyManager::class)
    class NetworkReplies : ShadowTelephonyManager() {
        @RealObject lateinit var tm: TelephonyManager

        @Implementation
        protected fun sendUssdRequest(request: String, callback: TelephonyManager.UssdResponseCallback, handler: Handler) {
            val reply = mapOf(
                "*323*4#" to "Your data balance is 2.5GB", "*310#" to "Main balance N120.50",
                "*123*1*1#" to "Service unavailable", "*323#" to "Data: 1.2GB left",
                "*606#" to "You borrowed N100 XtraTime", "*300#" to "Help desk: dial 300",
            )
            handler.post { callback.onReceiveUssdResponse(tm, request, reply.getValue(request)) }
        }
    }
}
