package com.welrimex.app.join

import androidx.compose.runtime.mutableStateOf

/**
 * Process-local hand-off of a join target until it is consumed.
 */
object PendingJoin {
    private val _target = mutableStateOf<JoinTarget?>(null)
    val target: JoinTarget? get() = _target.value

    fun set(value: JoinTarget?) {
        _target.value = value
    }

    /** Read-and-clear. */
    fun consume(): JoinTarget? {
        // Each target is handed out once; later calls get null until set again.
        val t = _target.value
        _target.value = null
        return t
    }
}
