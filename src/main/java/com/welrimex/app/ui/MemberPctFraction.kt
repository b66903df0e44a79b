/*
 * Turns a member's pct into a fraction clamped to 0..1, so a pct of 150 gives 1f and -20 gives 0f.
 */
package com.welrimex.app.ui

import com.welrimex.app.household.HouseholdMember

internal class MemberPctFraction(
    private val member: HouseholdMember,
) : Function0<Float> {
    override fun invoke(): Float {
        return (this.member.pct / 100f).coerceIn(0f, 1f)
    }
}
