package com.welrimex.app.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Default content type for list items: always null.
object OrgListViewNullContentType : Lambda<Void?>(1), Function1<Any, Void?> {
    /**
     * Every item maps to null, so all items share one content type.
     */
    override operator fun invoke(item: Any) = null
}
