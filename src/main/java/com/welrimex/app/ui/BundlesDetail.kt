package com.welrimex.app.ui

/** What the bundle/airtime buy sheet shows; a sealed hierarchy = no illegal states. */
internal sealed interface BundlesDetail {
    /** Main Bundles screen — no buy sheet. */
    data object None : BundlesDetail

    /** The vendor comparison grid. */
    data object Vendors : BundlesDetail

    /**
     * A Buy / Buy-Airtime sheet.
     *
     * @param tab which tab opens first: DATA (bundles) or AIRTIME (credit).
     * @param resumeRef optional payment reference to resume instead of starting over.
     */
    data class Buy(
        val tab: BuyTabArg,
        val resumeRef: String? = null,
        val initialNetwork: String? = null,
        val preselectPackage: String? = null,
    ) : BundlesDetail

    /** The USSD code library; [category] preselects a tab (e.g. AIRTIME). */
    data class Ussd(val category: String?) : BundlesDetail
}
