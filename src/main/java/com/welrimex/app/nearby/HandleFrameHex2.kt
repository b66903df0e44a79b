/*
 * Supplies a lambda that formats one byte as two lowercase hex digits.
 */
package com.welrimex.app.nearby

private val BleTransport.handleFrameHex2 get() =
    { b: Byte -> "%02x".format(b) }
