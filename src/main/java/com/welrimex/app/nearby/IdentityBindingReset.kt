package com.welrimex.app.nearby

/** Undelivered proof: drop the `identityBindingSent` mark for [mapKey] so it can be sent again. */
internal class IdentityBindingReset(private val mapKey: String, private val h: Int) : () -> Unit {
    override fun invoke() {
        // Two-argument remove acts only while mapKey still maps to h.
        NearbyController.identityBindingSent.remove(mapKey, h)
    }
}
