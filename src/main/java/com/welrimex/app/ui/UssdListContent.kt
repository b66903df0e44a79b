/*
 * Emits the USSD screen's LazyColumn rows in a fixed order: two leading headers, then tier 3, tier
 * 1 and tier 2 recipes, then codes per category, then a closing note. Each tier or category
 * section is added only when it has entries, and tier 3 recipes are also filtered against
 * recipeById. The Compose states, context and permission launcher held here are passed unchanged
 * to the row content classes, so all rows are handed the same running flag, results, progress and
 * pending-confirmation states.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.welrimex.app.bundles.RecipeRunner
import com.welrimex.app.bundles.UssdCode
import com.welrimex.app.bundles.UssdRecipe
import com.welrimex.app.bundles.UssdRunner
import com.welrimex.app.bundles.UssdTier

/**
 * Content of the USSD screen's LazyColumn: the tiered recipe list followed by all codes
 * grouped by category.
 */
internal class UssdListContent(
    private val byTier: Map<UssdTier, List<UssdRecipe>>,
    private val grouped: Map<String, List<UssdCode>>,
    private val recipeById: Map<String, UssdRecipe>,
    private val running: androidx.compose.runtime.MutableState<Boolean>,
    private val recipePreview: androidx.compose.runtime.MutableState<UssdRecipe?>,
    private val recipeResult: androidx.compose.runtime.MutableState<RecipeRunner.Result?>,
    private val pendingConfirm: androidx.compose.runtime.MutableState<UssdRecipe?>,
    private val context: android.content.Context,
    private val runToken: androidx.compose.runtime.MutableState<Int>,
    private val lastCode: androidx.compose.runtime.MutableState<String?>,
    private val runningTitle: androidx.compose.runtime.MutableState<String>,
    private val result: androidx.compose.runtime.MutableState<UssdRunner.Result?>,
    private val macroProgress: androidx.compose.runtime.MutableState<Pair<Int, Int>?>,
    private val simChoice: androidx.compose.runtime.MutableState<Pair<List<com.welrimex.app.data.SimCard>, (Int?) -> Unit>?>,
    private val permLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val pendingPermAction: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    private val pendingCodeConfirm: androidx.compose.runtime.MutableState<Pair<String, String?>?>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        with(scope) {
            // Section 1: tiered recipes.
            item { MyReportsHeader() }
            item { AiRecipesHeader() }

            // Tier 3 recipes are shown only when at least one of their macro steps is a known recipe.
            if ((byTier[UssdTier.TIER3] ?: emptyList()).filter { recipe -> recipe.macro.any { it in recipeById } }.isNotEmpty()) {
                item { Tier3Header() }
                // The same filter is applied again to build the list that is shown. For example, a
                // macro of "x" and "y" keeps the recipe when only "y" is a key of recipeById, and
                // drops it when neither is.
                val reports = (byTier[UssdTier.TIER3] ?: emptyList()).filter { recipe -> recipe.macro.any { it in recipeById } }
                // Each row's key and content type are looked up by index into reports. LazyColumn
                // rejects duplicate keys, so the keys produced here must not repeat any key from
                // the tier or code sections.
                items(
                    reports.size,
                    QuickCheckItemKey(RecipeIdKeySelector as (Any?) -> Any?, reports) as (Int) -> Any,
                    QuickCheckContentType(QuickCheckNoContentType, reports),
                ) { QuickCheckItemContent(reports, running, recipePreview)(this, it) }
            }

            // A tier with no recipes, or one missing from byTier, gets neither a header nor rows.
            if ((byTier[UssdTier.TIER1] ?: emptyList()).isNotEmpty()) {
                item { Tier1Header() }
                val recipes = byTier[UssdTier.TIER1] ?: emptyList()
                items(recipes.size, SectionItemKey(RecipeIdSelector as (Any?) -> Any?, recipes) as (Int) -> Any, SectionContentType(SectionNoContentType, recipes)) {
                    // Tier 1 and tier 2 rows receive identical state objects, so they differ only
                    // in their position and header.
                    RecipeItemContent(
                        recipes, running, recipeResult, pendingConfirm, context, runToken, lastCode,
                        runningTitle, result, macroProgress, simChoice, permLauncher, pendingPermAction,
                    )(this, it)
                }
            }

            if ((byTier[UssdTier.TIER2] ?: emptyList()).isNotEmpty()) {
                item { Tier2Header() }
                val recipes = byTier[UssdTier.TIER2] ?: emptyList()
                items(recipes.size, SectionItemKey(RecipeIdSelector as (Any?) -> Any?, recipes) as (Int) -> Any, SectionContentType(SectionNoContentType, recipes)) {
                    RecipeItemContent(
                        recipes, running, recipeResult, pendingConfirm, context, runToken, lastCode,
                        runningTitle, result, macroProgress, simChoice, permLauncher, pendingPermAction,
                    )(this, it)
                }
            }

            // Section 2: codes grouped by category.
            if (grouped.isNotEmpty()) {
                item { AllCodesHeader() }
                // Categories appear in the order that grouped iterates, and each one gets a header
                // item followed by its codes.
                grouped.forEach { (category, codes) ->
                    item { CategoryHeader(category)(this) }
                    // Code and label make the key, so one code may appear under several labels.
                    items(codes.size, CodeItemKey(CodeLabelSelector as (Any?) -> Any?, codes) as (Int) -> Any, CodeContentType(CodeNoContentType, codes)) {
                        // Unlike recipe rows, code rows also receive the category and
                        // pendingCodeConfirm.
                        CodeItemContent(
                            codes, category, running, lastCode, result, pendingCodeConfirm, context, runToken, runningTitle,
                            recipeResult, macroProgress, simChoice, permLauncher, pendingPermAction,
                        )(this, it)
                    }
                }
            }

            // The note is appended after all sections, whichever of them were emitted.
            item { InsightsNote() }
        }
    }
}
