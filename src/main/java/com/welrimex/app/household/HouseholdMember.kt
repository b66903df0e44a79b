/*
 * Immutable record of one member's usage figures, owner flag and optional last sync.
 */
package com.welrimex.app.household

data class HouseholdMember(
  val nickname: String,
  val isOwner: Boolean,
  val usedGb: Double,
  val budgetGb: Double,
  val pct: Int,
  val lastSync: Long?
)
