package com.welrimex.app.nearby

/** Formats one byte as two lowercase hex digits. */
internal val HexByteFormatter: (Byte) -> CharSequence = { "%02x".format(it) }
