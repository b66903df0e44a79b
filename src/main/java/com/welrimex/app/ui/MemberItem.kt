/*
 * Draws the household member at the given index with MemberRow; an index outside items throws.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.welrimex.app.household.HouseholdMember

internal class MemberItem(
    private val items: List<HouseholdMember>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        MemberRow(items[index])
    }
}
