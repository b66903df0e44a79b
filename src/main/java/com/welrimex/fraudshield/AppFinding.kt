/*
 * Holds one app result: label, package name, risk level and reason text.
 */
package com.welrimex.fraudshield

data class AppFinding(
    val label: String,
    val pkg: String,
    val risk: Risk,
    val reason: String,
)
