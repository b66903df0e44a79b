package com.welrimex.app.ui

import com.welrimex.app.portal.PortalApi

// Mirrors the seat rows of ManageView.
internal object ManageViewSeatDefaultContentType : (PortalApi.Seat) -> Any? {
    override fun invoke(
        seat: PortalApi.Seat
    ): Any? {
        // Null gives every seat row the same content type, so rows can be reused.
        return null
    }
}
