package com.welrimex.app.nearby

/** Orders entries by their Long value, smallest first. */
internal object PruneMeshSessionsComparator : Comparator<Map.Entry<*, Long>> {
    /**
     * compareValues avoids subtraction overflow; values 30 and 120 sort as 30, 120.
     */
    override fun compare(a: Map.Entry<*, Long>, b: Map.Entry<*, Long>): Int = compareValues(a.value, b.value)
}
