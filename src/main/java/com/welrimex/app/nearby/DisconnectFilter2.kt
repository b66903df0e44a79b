package com.welrimex.app.nearby

/** Matches keys that belong to [peerId], i.e. start with "$peerId#". */
internal class DisconnectFilter2(private val peerId: String) : (String) -> Boolean {
    /**
     * Without the "#" suffix, a peerId prefix of another id would match.
     */
    override fun invoke(key: String): Boolean = key.startsWith("$peerId#")
}
