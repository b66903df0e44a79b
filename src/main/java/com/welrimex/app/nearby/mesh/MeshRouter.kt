package com.welrimex.app.nearby.mesh

import java.security.SecureRandom

/**
 * Store-and-forward router for the mesh relay. Inner payloads can remain ciphertext:
 * this layer neither inspects nor decrypts them, and it holds no Android types.
 * [onInbound] is `@Synchronized`; callers need no external locking for it.
 *
 * Envelope (MESH payload):
 *   [ver u8][ttl u8][hopCount u8][innerType u8][srcId 4][dstId 4][meshId 16][inner …]
 */
class MeshRouter(
    private val localId: ByteArray,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val rng: SecureRandom = SECURE_RANDOM,
) {
    init {
        // Ids fill fixed 4-byte header slots, and build copies exactly ID_LEN bytes from each.
        require(localId.size == ID_LEN) { "localId must be $ID_LEN bytes" }
    }

    // Mesh ids already handled, hex-keyed, in insertion order with their arrival time.
    private val seen = LinkedHashMap<String, Long>()

    /** What to do with an inbound payload, and why. */
    sealed class Action {
        /** Payload is addressed to this device — decode and deliver [inner]. */
        data class Ingest(val srcId: ByteArray, val innerType: Int, val inner: ByteArray) : Action()

        /** Transit payload — unicast [frame] (TTL-decremented, hop+1) toward the recipient. */
        data class Forward(val frame: ByteArray) : Action()

        data class Drop(val reason: String) : Action()
    }

    /** Build a new outbound envelope from this node to [dstId]; [meshId] defaults to a random id. */
    fun wrap(
        dstId: ByteArray,
        innerType: Int,
        inner: ByteArray,
        ttl: Int = DEFAULT_TTL,
        meshId: ByteArray = randomMeshId(),
    ): ByteArray {
        require(dstId.size == ID_LEN) { "dstId must be $ID_LEN bytes" }
        require(meshId.size == MESH_ID_LEN) { "meshId must be $MESH_ID_LEN bytes" }
        // TTL is clamped to 1..8, so 0 still reaches a direct neighbor and 20 becomes 8; new
        // frames start at hop 0.
        return build(ttl.coerceIn(1, MAX_TTL), 0, innerType, localId, dstId, meshId, inner)
    }

    private fun randomMeshId(): ByteArray = ByteArray(MESH_ID_LEN).also { rng.nextBytes(it) }

    /** Inspect a MESH payload received from a neighbor. */
    @Synchronized
    fun onInbound(payload: ByteArray): Action {
        // At least 28 bytes keeps every header slice below in range; exactly 28 gives an empty
        // inner.
        if (payload.size < HEADER_LEN) return Action.Drop("short")
        if (payload[0].toInt() and 0xFF != MESH_VER) return Action.Drop("bad-version")
        var ttl = payload[1].toInt() and 0xFF
        val hop = payload[2].toInt() and 0xFF
        val innerType = payload[3].toInt() and 0xFF
        val srcId = payload.copyOfRange(4, 8)
        val dstId = payload.copyOfRange(8, 12)
        val meshId = payload.copyOfRange(12, 28)
        val inner = payload.copyOfRange(HEADER_LEN, payload.size)

        // Reject malformed stuffing before allocating into the seen-set.
        if (inner.size > MAX_INNER) return Action.Drop("oversized")
        // Self-origin drop: a payload whose source id is ours cannot be treated as foreign.
        if (srcId.contentEquals(localId)) return Action.Drop("self-origin")

        // The key is a hex string because ByteArray equality and hashing go by identity, not
        // content.
        val key = hex(meshId)
        // Pruning first lets an id unseen for SEEN_TTL_MS (5 minutes) be accepted again.
        prune()
        // Ids are recorded before the destination check, so a copy arriving by a second path is
        // dropped even at the recipient.
        if (seen.containsKey(key)) return Action.Drop("seen")
        seen[key] = nowMs()
        // Keys are never re-inserted, so the first key is the oldest; the 2049th entry evicts it.
        if (seen.size > SEEN_MAX) seen.remove(seen.keys.first())

        if (dstId.contentEquals(localId)) return Action.Ingest(srcId, innerType, inner)

        // Transit — relay toward the recipient if the hop budget allows.
        if (ttl <= 1) return Action.Drop("ttl-exhausted")
        ttl -= 1
        // Example: ttl 6, hop 0 is forwarded as ttl 5, hop 1; hop stops at 255 so its byte cannot
        // wrap to 0.
        val newHop = (hop + 1).coerceAtMost(255)
        return Action.Forward(build(ttl, newHop, innerType, srcId, dstId, meshId, inner))
    }

    private fun prune() {
        if (seen.isEmpty()) return
        val cutoff = nowMs() - SEEN_TTL_MS
        val it = seen.entries.iterator()
        while (it.hasNext()) {
            if (it.next().value > cutoff) break // insertion-ordered; rest are newer
            it.remove()
        }
    }

    private fun build(
        ttl: Int, hop: Int, innerType: Int, src: ByteArray, dst: ByteArray, meshId: ByteArray, inner: ByteArray,
    ): ByteArray {
        val out = ByteArray(inner.size + HEADER_LEN)
        out[0] = MESH_VER.toByte(); out[1] = ttl.toByte(); out[2] = hop.toByte(); out[3] = innerType.toByte()
        System.arraycopy(src, 0, out, 4, ID_LEN)
        System.arraycopy(dst, 0, out, 8, ID_LEN)
        System.arraycopy(meshId, 0, out, 12, MESH_ID_LEN)
        System.arraycopy(inner, 0, out, HEADER_LEN, inner.size)
        return out
    }

    companion object {
        private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
        const val MESH_VER = 1
        const val HEADER_LEN = 28 // ver + ttl + hop + innerType + srcId(4) + dstId(4) + meshId(16)
        const val ID_LEN = 4
        const val MESH_ID_LEN = 16
        const val DEFAULT_TTL = 6
        const val MAX_TTL = 8
        const val MAX_INNER = 4096
        const val SEEN_MAX = 2048
        const val SEEN_TTL_MS = 5 * 60 * 1000L
        // Shared default source for random mesh ids.
        private val SECURE_RANDOM = SecureRandom()
    }
}
