package com.welrimex.app.ui

/** Shield tile: click handler that runs the link check. */
internal fun runCheckAction(runCheck: () -> Unit): () -> Unit = {
    runCheck()
}
