/*
 * One household's id, code, cap and member list as an immutable value.
 */
package com.welrimex.app.household

data class Roster(val householdId: String, val code: String, val cap: Int, val members: List<HouseholdMember>)
