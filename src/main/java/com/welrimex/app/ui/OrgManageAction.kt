package com.welrimex.app.ui

import com.welrimex.app.portal.PortalApi

// Passes the tapped org's id to onManage.
internal class OrgManageAction(
    private val onManage: (String) -> Unit,
    private val org: PortalApi.Org,
) : () -> Unit {
    override fun invoke() {
        // Uses the id of the org captured when this action was built.
        onManage(org.id)
    }
}
