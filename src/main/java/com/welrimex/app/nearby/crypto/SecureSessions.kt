package com.welrimex.app.nearby.crypto

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

/**
 * Per-peer E2E channel registry.
 *
 * It derives key material on key receipt and gates sending until a peer's
 * channel is ready (awaitReady). The derived keys themselves live in
 * [EncryptedSession]; this class only tracks "sent our key" / "peer's key
 * installed" and safety-code presence.
 */
class SecureSessions {

    companion object {
        /** Highest record version this build can seal/open. Negotiated down on key
         *  receipt to min(ours, peer's). */
        const val RECORD_MAX_VERSION = 2
    }

    private val sessions = ConcurrentHashMap<String, EncryptedSession>()
    private val ready = ConcurrentHashMap<String, CompletableDeferred<Unit>>()
    /** Peers we've already sent OUR public key to. */
    private val keySent = ConcurrentHashMap.newKeySet<String>()
    /** Peer's advertised max record version, recorded before key install so
     *  onPeerKey can negotiate down. */
    private val peerVersions = ConcurrentHashMap<String, Int>()

    /**
     * computeIfAbsent keeps one session and local key per peer, even with concurrent first
     * callers.
     */
    private fun session(peerId: String) =
        sessions.computeIfAbsent(peerId) { EncryptedSession() }

    private fun readySignal(peerId: String) =
        ready.computeIfAbsent(peerId) { CompletableDeferred() }

    /** Our local public key for this peer's session. */
    fun localPublicKey(peerId: String): ByteArray = session(peerId).localPublicKey

    /** True the first time we mark "sent our key" for this peer;
     *  false if already marked. */
    fun markKeySent(peerId: String): Boolean = keySent.add(peerId)

    /** Record the peer's advertised record version (before key install). */
    fun setPeerVersion(peerId: String, version: Int) { peerVersions[peerId] = version }

    /**
     * Install the peer's public key and derive keys. Negotiates record version
     * down to min(ours, theirs), defaulting the peer's to 1 if unknown. Completes
     * the ready signal. Returns false if establishing the session fails.
     */
    fun onPeerKey(peerId: String, peerPublicKey: ByteArray): Boolean = runCatching {
        // A peer that never advertised a version is held to version 1.
        val negotiated = minOf(localRecordVersion(), peerVersions[peerId] ?: 1)
        session(peerId).establish(peerPublicKey, negotiated)
        // This runs only if establish succeeded. On a throw the signal stays incomplete, so
        // awaitReady callers wait until their timeout.
        readySignal(peerId).complete(Unit)
    }.isSuccess

    /**
     * Suspend until the peer's key has been received, or [timeoutMs] elapses.
     * Throws [kotlinx.coroutines.TimeoutCancellationException] on timeout.
     */
    suspend fun awaitReady(peerId: String, timeoutMs: Long) {
        withTimeout(timeoutMs) {
            // This creates the signal if absent, so waiting before the peer's key arrives works
            // and a later onPeerKey releases it.
            readySignal(peerId).await()
        }
    }

    fun isReady(peerId: String): Boolean = sessions[peerId]?.isReady == true

    /**
     * The safety code for this peer's session, or null if there is no session.
     */
    fun safetyCode(peerId: String): String? = sessions[peerId]?.safetyCode

    /**
     * Seal plaintext with the pairwise session key.
     * Throws if the peer has no session.
     */
    fun seal(peerId: String, plaintext: ByteArray): ByteArray =
        (sessions[peerId] ?: error("no session for $peerId")).seal(plaintext)

    /** Current channel binding for this peer's session; null if no session yet. */
    fun channelBinding(peerId: String): ByteArray? = sessions[peerId]?.channelBinding()

    /**
     * Open a received packet. Returns the plaintext, or null on any failure,
     * including absent session or session not yet ready.
     */
    fun open(peerId: String, packet: ByteArray): ByteArray? {
        val s = sessions[peerId] ?: return null
        if (!s.isReady) return null
        // Any exception from opening the packet becomes null, so callers cannot tell failure
        // causes apart.
        return runCatching { s.open(packet) }.getOrNull()
    }

    /** Drop the entire session for one peer. */
    fun clear(peerId: String) {
        sessions.remove(peerId)
        // Cancelling makes pending awaitReady callers fail now instead of waiting out their
        // timeout.
        ready.remove(peerId)?.cancel()
        keySent.remove(peerId)
        peerVersions.remove(peerId)
    }

    /** Drop all sessions. */
    fun clearAll() {
        // Waiters are cancelled before the map is cleared, otherwise they would be unreachable and
        // hang until timeout.
        ready.values.forEach { it.cancel() }
        sessions.clear()
        ready.clear()
        keySent.clear()
        peerVersions.clear()
    }

    /** Record version this build advertises and can seal/open. */
    fun localRecordVersion(): Int = RECORD_MAX_VERSION
}
