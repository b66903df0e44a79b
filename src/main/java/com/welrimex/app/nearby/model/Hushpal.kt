/*
 * Saved peer record with optional idPub, empty notes, and manual verification defaulting to false.
 */
package com.welrimex.app.nearby.model

data class Hushpal(
    val peerId: String,
    val name: String,
    val idPub: String? = null,
    val savedAt: Long = 0L,
    val notes: String = "",
    val manuallyVerified: Boolean = false
)
