/*
 * Outcome of a join: success flag, plus household id or error text.
 */
package com.welrimex.app.household

data class JoinResult(val ok: Boolean, val householdId: String? = null, val error: String? = null)
