/*
 * Contract each scan check implements: an id and a run producing findings.
 */
package com.welrimex.app.scan

import android.content.Context

interface Detector {
    val id: String
    fun run(context: Context): List<Finding>
}
