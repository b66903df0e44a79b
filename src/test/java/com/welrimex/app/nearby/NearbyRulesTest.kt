package com.welrimex.app.nearby

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.welrimex.app.nearby.crypto.EncryptedSession
import com.welrimex.app.nearby.crypto.ReplayException
import com.welrimex.app.nearby.mesh.MeshRouter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NearbyRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun theStoredIdIsKeptAndAnUnreadableIdentityKeyIsReplaced() {
        ctx.getSharedPreferences("nearby_identity", Context.MODE_PRIVATE).edit().putString("id", "0aff0001")
            .putString("id_pub", Base64.encodeToString(ByteArray(32), Base64.NO_WRAP)).putString("id_priv", "AAAA").commit()
        LocalIdentity.peerId // read before ensure()
        LocalIdentity.ensure(ctx)
        assertEquals("hw:0aff0001", LocalIdentity.peerId)
        assertTrue(LocalIdentity.signIdentity("x".toByteArray()) != null)
    }

    @Test fun anUnreadableChatStoreIsNotWrittenOver() {
        val f = File(ctx.filesDir, "nearby_chats.json").apply { writeText("not json") }
        NearbyRepository.init(ctx)
        Thread.sleep(2000) // past the 800 ms persist debounce
        assertEquals("not json", f.readText())
    }

    @Test fun replayedOrTooOldRecordsAreRejected() {
        val a = EncryptedSession(); val b = EncryptedSession()
        a.establish(b.localPublicKey, 2); b.establish(a.localPublicKey, 2)
        val first = a.seal("one".toByteArray())
        val records = List(1100) { a.seal("n$it".toByteArray()) }
        assertEquals("n1099", String(b.open(records.last())))
        assertEquals("n1000", String(b.open(records[1000]))) // late but inside the window
        assertTrue(runCatching { b.open(records.last()) }.exceptionOrNull() is ReplayException)
        assertTrue(runCatching { b.open(first) }.exceptionOrNull() is ReplayException) // too old
    }

    @Test fun meshDropsCopiesAndStopsWhenTtlRunsOut() {
        val src = MeshRouter(byteArrayOf(1, 1, 1, 1))
        val relay = MeshRouter(byteArrayOf(2, 2, 2, 2))
        val lastRelay = MeshRouter(byteArrayOf(3, 3, 3, 3))
        val dst = MeshRouter(byteArrayOf(4, 4, 4, 4))
        val frame = src.wrap(byteArrayOf(4, 4, 4, 4), 1, "hi".toByteArray(), ttl = 2)
        val fwd = relay.onInbound(frame) as MeshRouter.Action.Forward
        assertEquals(MeshRouter.Action.Drop("seen"), relay.onInbound(frame))
        assertEquals(MeshRouter.Action.Drop("ttl-exhausted"), lastRelay.onInbound(fwd.frame))
        val got = dst.onInbound(fwd.frame) as MeshRouter.Action.Ingest
        assertArrayEquals("hi".toByteArray(), got.inner)
        assertEquals(MeshRouter.Action.Drop("seen"), dst.onInbound(fwd.frame))
    }

    @Test fun aChangedIdentityKeyOfASavedHushpalIsFlagged() {
        val id = "hw:0a0b0c0d"
        NearbyRepository.setVerifiedIdentity(id, "key-1")
        NearbyRepository.saveHushpal(id, "Ada")
        NearbyRepository.setVerifiedIdentity(id, "key-2")
        assertTrue(id in NearbyRepository.identityChanged.value)
        NearbyRepository.setVerifiedIdentity(id, "key-1")
        assertTrue(id !in NearbyRepository.identityChanged.value)
        NearbyRepository.removeHushpal(id)
    }
}
