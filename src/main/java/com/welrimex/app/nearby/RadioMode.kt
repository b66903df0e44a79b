package com.welrimex.app.nearby

/** Which radios Nearby uses. */
enum class RadioMode { BOTH, BLUETOOTH, WIFI }
