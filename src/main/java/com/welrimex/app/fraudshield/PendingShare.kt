package com.welrimex.app.fraudshield

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds text shared into the app (blank values are stored as null) until it is consumed once. */
object PendingShare {
    var text: String? by mutableStateOf(null)
        private set

    fun set(value: String?) { this.text = value.takeIf { it.isNullOrBlank().not() } }

    fun consume(): String? = text.also { text = null }
}
