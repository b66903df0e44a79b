/*
 * Logout callback that runs PortalApi.logout and then sets the shared signedIn state to false.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.portal.PortalApi

class PortalScreenLogout(
  private val context: Context,
  private val signedIn: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
      PortalApi.logout(context)
      signedIn.value = false
  }
}
