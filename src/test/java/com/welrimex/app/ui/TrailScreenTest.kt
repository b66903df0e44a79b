/*
 * Checks the Trail Saver screen: recording a route from simulated location fixes, saving it,
 * sharing it as GPX, following a share from an accepted invite, and starting and stopping a share
 * of one's own. Recording goes through TrailLocationService, which the test starts by hand.
 * Follows and shares are read from TrailStore's state, polling with the main looper idled.
 */
package com.welrimex.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollTo
import com.welrimex.app.MainActivity
import com.welrimex.app.trail.TrailLocationService
import com.welrimex.app.trail.TrailStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import android.provider.Settings
import com.welrimex.app.trail.PendingTrailInvite
import com.welrimex.app.trail.TrailApi
import com.welrimex.app.trail.TrailInvite
import com.welrimex.stubs.StubServer
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrailScreenTest {
    /**
     * Started before the activity launches, because shares are created and followed through the
     * server.
     */
    init { StubServer.ensureStarted() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Home's Settings row, then Settings' "Trail Saver" row. */
    private fun openTrail() {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Blocklist · about"))
        compose.onNodeWithText("Blocklist · about").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Trail Saver"))
        compose.onNodeWithText("Trail Saver").performClick()
    }

    @Test
    fun recordsARouteFromLocationFixesSavesItAndExportsGpx() {
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openTrail()
        // This only requests the service. Robolectric records the start, and the test runs it
        // below.
        compose.onNodeWithText("Start recording").performClick()

        // The recording runs in the foreground location service, fed by the system's fixes.
        val started = shadowOf(app).nextStartedService
        // The recorded start must target TrailLocationService.
        assertEquals(TrailLocationService::class.java.name, started.component?.className)
        // The service is built from the recorded intent and started with startId 1, so it can
        // register for location updates before any fix is simulated.
        Robolectric.buildService(TrailLocationService::class.java, started).create().startCommand(0, 1)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Three fixes, 5 seconds apart on both clocks. time runs from 1_700_000_000_000 to +10_000
        // ms, and elapsedRealtimeNanos is 5, 10 and 15 seconds.
        listOf(6.5244 to 3.3792, 6.5250 to 3.3800, 6.5261 to 3.3815).forEachIndexed { i, (lat, lng) ->
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lng; accuracy = 5f; time = 1_700_000_000_000L + i * 5_000L
                elapsedRealtimeNanos = (i + 1) * 5_000_000_000L
            })
        }
        // Delivers the queued fixes, so the screen can show "3 points".
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithText("3 points", substring = true).assertExists()

        compose.onNodeWithText("Stop & save").performScrollTo().performClick()
        // All three fixes end up in the single saved trail.
        assertEquals(3, TrailStore.savedTrails.value.single().points.size)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Trail saved."))

        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Share GPX"))
        compose.onNodeWithText("Share GPX").performScrollTo().performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val gpx = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        // The last fix appears as a track point with its latitude and longitude exactly as given.
        assertTrue(gpx.contains("<trkpt lat=\"6.5261\" lon=\"3.3815\">"))
    }

    @Test
    fun anAcceptedInviteFollowsTheirShareAndMyOwnShareStops() {
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Their phone shares; ours gets the invite over Nearby and accepts it.
        val theirs = TrailApi.createShare(app, "Walk home")
        // Set before the invite is accepted.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "my-phone")
        // Setting the invite on the UI thread brings up its Accept prompt.
        compose.runOnUiThread { PendingTrailInvite.set(TrailInvite("Ada", theirs.code!!, "Walk home")) }
        compose.onNodeWithText("Accept").performClick()
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); TrailStore.follow.value != null }
        // The follow must be of the share that was just created.
        assertEquals(theirs.shareId, TrailStore.follow.value!!.shareId)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Stop following"))
        compose.onNodeWithText("Stop following").performScrollTo().performClick()
        // Stopping clears the follow at once, with no wait.
        assertNull(TrailStore.follow.value)

        // Then a share of my own: a code to hand out, until I stop it.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Start sharing"))
        compose.onNodeWithText("Start sharing").performScrollTo().performClick()
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); TrailStore.share.value != null }
        // The new share's code must be on screen; the scroll fails if it is not.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(TrailStore.share.value!!.code))
        compose.onNodeWithText("Stop sharing now").performScrollTo().performClick()
        // Stopping the share is confirmed only once TrailStore has no share left.
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); TrailStore.share.value == null }
    }
}
