package com.welrimex.app.ui

/**
 * A null key makes the lazy list fall back to position-based keys.
 */
private val NoItemKey: (Any) -> Any? = { null }
