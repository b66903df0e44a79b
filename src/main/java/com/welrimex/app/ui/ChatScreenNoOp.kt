package com.welrimex.app.ui

/**
 * Default callback for ChatScreen that does nothing.
 */
private object ChatScreenNoOp : () -> Unit {
    /**
     * One shared instance, so every default use refers to the same object.
     */
    override fun invoke() {}
}
