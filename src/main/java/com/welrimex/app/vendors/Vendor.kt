/*
 * Holds one vendor's name, link and note, plus an optional playId.
 */
package com.welrimex.app.vendors

data class Vendor(val name: String, val url: String, val note: String, val playId: String? = null)
