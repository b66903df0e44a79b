/*
 * Middle link of the run chain: it calls resolveSimThen and hands it a RunMacroLambda to continue
 * with. That action has the type (Int?) -> Unit, which matches the callback half of simChoice, the
 * same kind of callback SimPickLambda calls with a chosen SIM's subId.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.RecipeRunner
import com.welrimex.app.bundles.UssdRecipe
import com.welrimex.app.bundles.UssdRunner
import com.welrimex.app.data.SimCard
import kotlin.Pair

internal class ResolveSimLambda(
    private val rec: UssdRecipe,
    private val context: Context,
    private val recipeById: Map<String, UssdRecipe>,
    private val runToken: MutableState<Int>,
    private val lastCode: MutableState<String?>,
    private val runningTitle: MutableState<String>,
    private val result: MutableState<UssdRunner.Result?>,
    private val recipeResult: MutableState<RecipeRunner.Result?>,
    private val running: MutableState<Boolean>,
    private val macroProgress: MutableState<Pair<Int, Int>?>,
    private val simChoice: MutableState<Pair<List<SimCard>, (Int?) -> Unit>?>,
) : () -> Unit {
    override fun invoke() {
        // rec.network is passed as preferredNetwork. simChoice goes to resolveSimThen rather than
        // to RunMacroLambda, which takes no SIM-choice state.
        resolveSimThen(
            context = context,
            simChoice = simChoice,
            preferredNetwork = rec.network,
            action = RunMacroLambda(
                rec=rec,
                context=context,
                recipeById=recipeById,
                runToken=runToken,
                lastCode=lastCode,
                runningTitle=runningTitle,
                result=result,
                recipeResult=recipeResult,
                running=running,
                macroProgress=macroProgress,
            ),
        )
    }
}
