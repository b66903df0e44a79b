/*
 * Suspends the caller until the given deferred completes, returning nothing.
 */
package com.welrimex.app.nearby

import kotlinx.coroutines.CompletableDeferred

private suspend fun BleTransport.awaitConnectWaiter(waiter: CompletableDeferred<Unit>) {
    waiter.await()
}
