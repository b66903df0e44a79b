/*
 * Returns the blockable-app catalog by delegating straight to BlockableAppApi.catalog with the
 * given context.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.work.BlockableAppApi

class PackagePickerCatalogLoad(private val context: Context) {
    fun load(): List<BlockableAppApi.App> = BlockableAppApi.catalog(context)
}
