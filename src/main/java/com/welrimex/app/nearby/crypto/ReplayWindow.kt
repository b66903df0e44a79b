package com.welrimex.app.nearby.crypto

/**
 * Sliding bitmap-free replay window over packet sequence numbers.
 *
 * The transport may deliver packets out of order, so we track the highest
 * accepted sequence plus the set of accepted sequences inside a window of
 * [size]. A sequence is accepted only if it is within the window of the highest
 * seen number and has not been accepted before.
 */
class ReplayWindow(private val size: Int = 1024) {
    private var highest: Long = -1L
    private val seen = HashSet<Long>()

    /**
     * Returns true (and records the sequence) if [seq] has not been seen before
     * and falls inside the acceptable window; false on replay or a number too
     * old to judge.
     */
    @Synchronized
    fun accept(seq: Long): Boolean {
        if (seq < 0) return false
        // Anything at or below highest - size is too old to judge. With size 1024 and highest
        // 2000, seq 976 is rejected and 977 goes on to the set check.
        if (highest >= 0 && seq <= highest - size) return false
        // A duplicate inside the window fails here, before highest is touched.
        if (!seen.add(seq)) return false
        if (seq > highest) highest = seq
        // Drop bookkeeping that has fallen out of the window.
        if (seen.size > size) {
            val floor = highest - size
            // Pruning runs only once the set exceeds size, so the set stays near size entries.
            seen.removeAll { it <= floor }
        }
        return true
    }
}
