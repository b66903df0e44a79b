package com.welrimex.app.nearby

/** Matches keys that belong to [peerId], i.e. start with "$peerId#". */
internal class DisconnectFilter1(private val peerId: String) : (String) -> Boolean {
    /**
     * The "#" keeps peer "ab" from matching keys of "abc", such as "abc#1".
     */
    override fun invoke(key: String): Boolean = key.startsWith("$peerId#")
}
