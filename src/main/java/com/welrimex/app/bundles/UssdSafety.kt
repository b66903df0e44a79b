package com.welrimex.app.bundles

/** The safety rail — must-refuse roots and the read-only tier. */
object UssdSafety {

    /** Roots (stem without trailing '#') that must never be run in the app. */
    private val REFUSE_ROOTS = listOf(
        "*737",
        "*894",
        "*901",
        "*966",
        "*919",
        "*770",
        "*955",
        "*861",
        "*5573",
        "*322",
        "*389",
        "*945",
        "*302",
        "*426",
        "*577",
        "*565",
        "*321",
        "*311",
    )

    /** Read-only stems — run without the confirm gate. */
    private val READ_ONLY_STEMS = listOf(
        "*310", "*323", "*556", "*559",
        "*140", "*127", "*228",
        "*663",
        "*121*9", "*135*8", "*248",
        "*123*1*1", "*996", "*346",
        "*#06",
    )

    /**
     * All trailing '#' are removed, so "*737*1#" becomes "*737*1".
     */
    private fun stem(code: String) = code.trimEnd('#')

    /** True when this code must never run in-app. */
    fun mustRefuse(code: String): Boolean {
        val s = stem(code)
        // A root matches only whole or followed by '*' or '#', so "*7370" is not refused by
        // "*737".
        return REFUSE_ROOTS.any { s == it || s.startsWith("$it*") || s.startsWith("$it#") }
    }

    /** Read-only tier: no confirm gate. Everything else gets the preflight. */
    fun isReadOnly(code: String): Boolean {
        val s = stem(code)
        return READ_ONLY_STEMS.any { s == it || s.startsWith("$it*") }
    }

    /**
     * Anything not on the read-only list needs confirmation, including unknown codes.
     */
    fun requiresConfirm(code: String): Boolean = !isReadOnly(code)
}
