package com.welrimex.app.nearby.protocol

import java.util.UUID

/**
 * Chat protocol event, encoded as JSON by [ChatCodec].
 *
 * The `kind` field gates which other fields apply:
 *
 *  - TEXT — [text]; [replyToId] and [name] optional.
 *  - DELIVERY_ACK / READ_ACK — [targetId] points at the acknowledged message id.
 *  - REACTION — [targetId] = parent message id; [emoji]; [remove] withdraws it.
 *  - TYPING — no payload.
 *  - PROFILE — either [idPub] and [idSig], or [trailCode] and [trailLabel].
 *
 * Payloads that fail to decode are treated as plain TEXT by [ChatCodec.decodeOrLegacyText].
 */
data class ChatEvent(
    val v: Int = 1,
    val msgId: String,
    val kind: Kind,
    val ts: Long,
    val text: String? = null,
    val replyToId: String? = null,
    val emoji: String? = null,
    val targetId: String? = null,
    val remove: Boolean = false,
    val name: String? = null,
    val idPub: String? = null,
    val idSig: String? = null,
    val trailCode: String? = null,
    val trailLabel: String? = null,
) {
    /**
     * Sent by constant name, so renaming or adding a constant makes peers without it fail decode
     * and show the payload as text.
     */
    enum class Kind { TEXT, DELIVERY_ACK, READ_ACK, REACTION, TYPING, PROFILE }

    /**
     * Every factory stamps a fresh random msgId and the sender's current time.
     */
    companion object {
        fun text(text: String, replyToId: String?, name: String?) = ChatEvent(
            msgId = UUID.randomUUID().toString(),
            kind = Kind.TEXT,
            ts = System.currentTimeMillis(),
            text = text,
            replyToId = replyToId,
            name = name,
        )

        /**
         * Any Kind is accepted here; only DELIVERY_ACK and READ_ACK carry the acknowledgement
         * meaning described above.
         */
        fun ack(kind: Kind, targetId: String) = ChatEvent(
            msgId = UUID.randomUUID().toString(),
            kind = kind,
            ts = System.currentTimeMillis(),
            targetId = targetId,
        )

        /**
         * The same target and emoji with remove = true withdraws an earlier reaction.
         */
        fun reaction(targetId: String, emoji: String, remove: Boolean) = ChatEvent(
            msgId = UUID.randomUUID().toString(),
            kind = Kind.REACTION,
            ts = System.currentTimeMillis(),
            targetId = targetId,
            emoji = emoji,
            remove = remove,
        )

        fun typing(): ChatEvent = ChatEvent(
            msgId = UUID.randomUUID().toString(),
            kind = Kind.TYPING,
            ts = System.currentTimeMillis(),
        )

        fun identity(idPub: String, idSig: String) = ChatEvent(
            msgId = UUID.randomUUID().toString(),
            kind = Kind.PROFILE,
            ts = System.currentTimeMillis(),
            idPub = idPub,
            idSig = idSig,
        )

        /**
         * Shares PROFILE with identity; the two are told apart only by which field pair is set.
         */
        fun trailInvite(code: String, label: String) = ChatEvent(
            msgId = UUID.randomUUID().toString(),
            kind = Kind.PROFILE,
            ts = System.currentTimeMillis(),
            trailCode = code,
            trailLabel = label,
        )
    }
}
