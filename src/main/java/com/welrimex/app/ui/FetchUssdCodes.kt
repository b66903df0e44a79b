/*
 * Suspending pass-through that returns whatever list UssdCatalog.fetch produces.
 */
package com.welrimex.app.ui

import com.welrimex.app.bundles.UssdCatalog
import com.welrimex.app.bundles.UssdCode

suspend fun fetchUssdCodes(): List<UssdCode> = UssdCatalog.fetch()
