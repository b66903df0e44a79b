/*
 * Declares three risk levels; ordinals run DANGER 0, SUSPICIOUS 1, SAFE 2, and enum comparisons
 * follow that order.
 */
package com.welrimex.fraudshield

enum class Risk { DANGER, SUSPICIOUS, SAFE }
