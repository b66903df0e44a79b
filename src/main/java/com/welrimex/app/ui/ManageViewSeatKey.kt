package com.welrimex.app.ui

import com.welrimex.app.portal.PortalApi

// Mirrors the seat rows of ManageView.
internal class ManageViewSeatKey(
    private val key: (PortalApi.Seat) -> Any,
    private val items: List<PortalApi.Seat>,
) : (Int) -> Any {
    override fun invoke(
        position: Int
    ): Any {
        // position is a row index and must be within items.
        return key(items[position])
    }
}
