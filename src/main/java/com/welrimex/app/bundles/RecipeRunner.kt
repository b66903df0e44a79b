package com.welrimex.app.bundles

import android.content.Context

/**
 * Runs a recipe's steps one after another through [UssdRunner], reading each reply with the
 * step's [ResponseMatcher], and chains a macro's legs. Answers on the runner's callback thread.
 */
object RecipeRunner {

    sealed interface Result {
        data class Success(val steps: List<StepResult>) : Result
        data class Failure(val steps: List<StepResult>, val failedCode: String?, val message: String) : Result
        data class RedLineRefused(val recipe: UssdRecipe, val reason: String, val firstCode: String?) : Result
        data object NeedsConfirm : Result
    }

    /** Money-affecting recipes, and any step outside the read-only tier, run only once confirmed. */
    fun needsConfirm(recipe: UssdRecipe): Boolean =
        recipe.moneyAffecting || recipe.steps.any { it.moneyAffecting || UssdSafety.requiresConfirm(it.code) }

    fun run(context: Context, recipe: UssdRecipe, subId: Int?, confirmed: Boolean, onDone: (Result) -> Unit) {
        val red = recipe.steps.firstOrNull { UssdSafety.mustRefuse(it.code) }
        when {
            recipe.redLine != null || red != null -> onDone(
                Result.RedLineRefused(
                    recipe,
                    "This needs your PIN or is a banking code — open it in the dialer so you enter it yourself.",
                    (red ?: recipe.steps.firstOrNull())?.code,
                )
            )
            needsConfirm(recipe) && !confirmed -> onDone(Result.NeedsConfirm)
            else -> step(context, recipe.steps, 0, subId, emptyList(), onDone)
        }
    }

    private fun step(
        context: Context, steps: List<UssdStep>, i: Int, subId: Int?, done: List<StepResult>, onDone: (Result) -> Unit,
    ) {
        val s = steps.getOrNull(i) ?: return onDone(Result.Success(done))
        UssdRunner.run(context, s.code, subId) { r ->
            when (r) {
                is UssdRunner.Result.Failure -> onDone(Result.Failure(done, s.code, r.message))
                is UssdRunner.Result.Success -> {
                    val m = s.matcher
                    val found = m?.regex?.let { Regex(it, RegexOption.IGNORE_CASE).find(r.message) }
                    val extracted = found?.let { it.groupValues.getOrNull(1) ?: it.value }
                    val all = done + StepResult(s.label, r.message, extracted, s.extractLabel)
                    if (m == null || found != null || m.keywords.any { r.message.contains(it, ignoreCase = true) }) {
                        step(context, steps, i + 1, subId, all, onDone)
                    } else {
                        onDone(Result.Failure(all, s.code, "The network's reply wasn't what this check expects."))
                    }
                }
            }
        }
    }

    /** Runs each leg named in [recipe].macro in order; ids that don't resolve are skipped. */
    fun runMacro(
        context: Context, recipe: UssdRecipe, recipeById: Map<String, UssdRecipe>, subId: Int?,
        onProgress: (Int, Int) -> Unit, onDone: (Result) -> Unit,
    ) {
        fun leg(i: Int, done: List<StepResult>) {
            if (i >= recipe.macro.size) return onDone(Result.Success(done))
            val r = recipeById[recipe.macro[i]] ?: return leg(i + 1, done)
            onProgress(i + 1, recipe.macro.size)
            run(context, r, subId, false) { res ->
                when (res) {
                    is Result.Success -> leg(i + 1, done + res.steps)
                    is Result.Failure -> onDone(res.copy(steps = done + res.steps))
                    else -> onDone(res)
                }
            }
        }
        leg(0, emptyList())
    }
}
