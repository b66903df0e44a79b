/*
 * No-argument callback that passes the stored context and the vendor's url to openWeb.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.vendors.Vendor

internal class OpenWebAction(
    private val context: Context,
    private val vendor: Vendor
) : () -> Unit {
    override fun invoke() {
        openWeb(context, vendor.url)
    }
}
