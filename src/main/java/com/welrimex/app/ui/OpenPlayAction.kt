/*
 * No-argument callback that passes the stored context and the vendor's playId and name to
 * openPlay.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.vendors.Vendor

internal class OpenPlayAction(
    private val context: Context,
    private val vendor: Vendor
) : () -> Unit {
    override fun invoke() {
        openPlay(context, vendor.playId, vendor.name)
    }
}
