/*
 * Suspends until the channel yields its next integer, then returns it.
 */
package com.welrimex.app.nearby

import kotlinx.coroutines.channels.Channel

private suspend fun BleTransport.receiveNotifyStatus(ack: Channel<Int>): Int {
    return ack.receive()
}
