/*
 * Wraps opening the given URL in maps as a no-argument callback.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.trail.TrailExport

internal class OpenMapsAction(private val context: Context, private val url: String) : () -> Unit {
  override fun invoke() {
    TrailExport.openMaps(context, url)
  }
}
