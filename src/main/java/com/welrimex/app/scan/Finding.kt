/*
 * One scan result; package, label and recommendation are optional, defaulting to null.
 */
package com.welrimex.app.scan

data class Finding(
    val severity: Severity,
    val title: String,
    val detail: String,
    val packageName: String? = null,
    val appLabel: String? = null,
    val recommendation: String? = null,
)
