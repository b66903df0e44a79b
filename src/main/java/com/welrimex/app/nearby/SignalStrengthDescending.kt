package com.welrimex.app.nearby

import com.welrimex.app.nearby.model.Peer

/** Orders peers by signal strength, strongest first. */
internal object SignalStrengthDescending : java.util.Comparator<Peer> {
    /**
     * The arguments are swapped to sort descending, so -40 comes before -70.
     */
    override fun compare(a: Peer, b: Peer): Int = b.signalStrength.compareTo(a.signalStrength)
}
