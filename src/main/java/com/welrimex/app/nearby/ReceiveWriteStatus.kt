/*
 * Waits for and returns the next integer received on the channel.
 */
package com.welrimex.app.nearby

import kotlinx.coroutines.channels.Channel

private suspend fun BleTransport.receiveWriteStatus(ack: Channel<Int>): Int {
    return ack.receive()
}
