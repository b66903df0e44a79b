/*
 * Sign-in callback that sets the shared signedIn state to true and then sends the route to
 * Route.List.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

class PortalScreenSignedInAction(
  private val signedIn: MutableState<Boolean>,
  private val route: MutableState<Route>,
) : () -> Unit {
  override fun invoke() {
      signedIn.value = true
      route.value = Route.List
  }
}
