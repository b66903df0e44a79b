/*
 * When invoked, asks for the READ_PHONE_STATE permission; whether it was granted comes back as the
 * launcher's Boolean result.
 */
package com.welrimex.app.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

class SimsPermissionRequest(private val launcher: ManagedActivityResultLauncher<String, Boolean>) : () -> Unit {
    override fun invoke() {
        launcher.launch(Manifest.permission.READ_PHONE_STATE)
    }
}
