/*
 * Shows a location permission snackbar, suspending until it is dismissed.
 */
package com.welrimex.app.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun LocationPermissionSnackbar(snackbar: SnackbarHostState) {
  snackbar.showSnackbar("Location permission is needed to share your live trail.")
}
