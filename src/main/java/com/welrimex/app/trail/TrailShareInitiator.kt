package com.welrimex.app.trail

import android.content.Context
import com.welrimex.app.nearby.NearbyController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Owner-side "send them a link to watch you": creates a trail share and sends
 * the recipient a trail invite.
 *
 * Reuses one active, unexpired share across invites. If no usable share exists
 * (none yet, or the last one expired) it creates a fresh one.
 */
object TrailShareInitiator {

    sealed interface Result {
        /** Invite handed to the mesh. [code] is the raw display code. */
        data class Sent(val code: String) : Result

        /** Code is ready but the recipient isn't reachable right now. */
        data class NotReachable(val code: String) : Result

        /** Couldn't create the share at all. */
        data class Failed(val error: String) : Result
    }

    /**
     * Send [peerId] a link to watch our live trail, labelled [peerName].
     * Creates a share if needed, then sends the invite over the mesh.
     */
    suspend fun shareWith(
        context: Context,
        peerId: String,
        peerName: String,
    ): Result {
        val share = ensureSharing(context, peerName)
            ?: return Result.Failed(
                "Couldn't start sharing your live location. Check your connection and try again.",
            )

        // A reused share keeps the label it was created with, so later invites carry that first
        // label, not this peerName.
        val sent = NearbyController.sendTrailInvite(peerId, share.code, share.label)
        // Both outcomes carry the code so the caller can still show it when the peer is
        // unreachable.
        return if (sent) Result.Sent(share.code) else Result.NotReachable(share.code)
    }

    /**
     * Return the current active share, or create a fresh one if there isn't one
     * yet or the cached one has expired. Recording is started alongside a fresh
     * share if it isn't already running.
     */
    private suspend fun ensureSharing(context: Context, peerName: String): TrailStore.ShareState? {
        val existing = TrailStore.share.value
        // Reuse needs the current time strictly before expiresAt; at or after it a fresh share is
        // created.
        if (existing != null && System.currentTimeMillis() < existing.expiresAt) return existing

        // A blank name falls back to "Live share" for both the share and a new recording.
        val label = peerName.ifBlank { "Live share" }
        val created = withContext(Dispatchers.IO) {
            TrailApi.createShare(context, label)
        }
        // Any missing field counts as failure; nothing is stored and no recording or service is
        // started.
        if (!created.ok || created.ownerToken == null || created.code == null || created.shareId == null) {
            return null
        }

        val state = TrailStore.ShareState(
            ownerToken = created.ownerToken,
            shareId = created.shareId,
            code = created.code,
            label = label,
            expiresAt = created.expiresAt,
        )
        TrailStore.setShare(state)
        // An already running recording is left as is, keeping its own label.
        if (TrailStore.recording.value == null) TrailStore.startRecording(label)
        // Make sure the location service is running so the shared trail keeps updating.
        TrailLocationService.ensureRunning(context)
        return state
    }
}
