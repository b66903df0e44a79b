/*
 * Zero-argument callback that sets the shared route state to Route.List.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

class PortalScreenListRoute(private val route: MutableState<Route>) : () -> Unit {
  override fun invoke() {
      route.value = Route.List
  }
}
