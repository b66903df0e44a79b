/*
 * Yields a lambda that renders a byte as two lowercase hex characters.
 */
package com.welrimex.app.nearby

private val BleTransport.handleFrameHex4 get() =
    { b: Byte -> "%02x".format(b) }
