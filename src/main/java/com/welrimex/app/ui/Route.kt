/*
 * Navigation destinations: the list, or Manage keyed by orgId.
 */
package com.welrimex.app.ui

sealed interface Route {
    data object List : Route
    data class Manage(val orgId: String) : Route
}
