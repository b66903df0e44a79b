/*
 * Gives a lambda that turns each byte into two lowercase hex digits.
 */
package com.welrimex.app.nearby

private val ByteArray.toHexFormatter get() =
    { b: Byte -> "%02x".format(b) }
