package com.welrimex.app.data

/** The plan and effective price for one network (cellular or Wi-Fi). */
data class Plan(
    val type: PlanType,
    val pricePerGb: Double = 0.0,   // price per GB (used when type == PER_GB)
    val monthlyPrice: Double = 0.0, // price per month (used when type == FLAT_MONTHLY)
    val capGb: Double = 0.0,        // included data cap (0 = none)
)
