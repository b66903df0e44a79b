package com.welrimex.app.payments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds a pending payment ref (blank values are stored as null) until it is consumed once. */
object PendingPay {
    var ref: String? by mutableStateOf(null)
        private set

    /**
     * A null or blank value clears any stored ref.
     */
    fun set(value: String?) { this.ref = value.takeIf { it.isNullOrBlank().not() } }
    /**
     * Returns the ref and clears it, so a second call gets null.
     */
    fun consume(): String? = ref.also { ref = null }
}
