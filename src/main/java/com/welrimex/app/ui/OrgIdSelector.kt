package com.welrimex.app.ui

import com.welrimex.app.portal.PortalApi

// Item key for the org list: the org's id.
internal object OrgIdSelector : (PortalApi.Org) -> String {
    override fun invoke(
        org: PortalApi.Org
    ): String {
        // Used as a lazy-list key, so ids must be unique; Compose rejects duplicate keys.
        return org.id
    }
}
