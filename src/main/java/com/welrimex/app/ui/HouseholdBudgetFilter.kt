/*
 * Keeps only digits and dots from typed budget text, at most five characters, in budgetGb.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class HouseholdBudgetFilter(private val budgetGb: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) { budgetGb.value = text.filter { c -> c.isDigit() || c == '.' }.take(5) }
}
