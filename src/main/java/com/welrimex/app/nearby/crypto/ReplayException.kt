package com.welrimex.app.nearby.crypto

/** Thrown when a record fails the v2 replay window (old or duplicated sequence number). */
class ReplayException(message: String) : Exception(message)
