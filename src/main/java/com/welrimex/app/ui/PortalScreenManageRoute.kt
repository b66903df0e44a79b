/*
 * Callback that takes a string and routes to a Route.Manage built from it.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

class PortalScreenManageRoute(private val route: MutableState<Route>) : (String) -> Unit {
  override fun invoke(it: String) {
      route.value = Route.Manage(it)
  }
}
