/*
 * Derives a bundle's key from network + label, so bundles sharing both values get equal keys.
 */
package com.welrimex.app.ui

import com.welrimex.app.bundles.Bundle

internal object BundleLabelKey : (Bundle) -> Any {
    override fun invoke(bundle: Bundle) = bundle.network + bundle.label
}
