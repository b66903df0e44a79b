package com.welrimex.app.data

/** One SIM card that's currently active on the phone. */
data class SimCard(val slot: Int, val name: String, val subId: Int)
