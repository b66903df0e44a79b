package com.welrimex.app.bundles

/** One quick-dial code. [note] is an optional caveat. */
data class UssdCode(val category: String, val label: String, val code: String, val note: String = "")
