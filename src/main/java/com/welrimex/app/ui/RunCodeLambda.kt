/*
 * Final link of the single-code chain. resolveSimThen calls it with the chosen slot, and it calls
 * runNow with code and the shared UI state.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.RecipeRunner
import com.welrimex.app.bundles.UssdRunner
import kotlin.Pair

/** Starts [code] on the SIM slot that was resolved for it. */
internal class RunCodeLambda(
    private val code: String,
    private val context: Context,
    private val runToken: MutableState<Int>,
    private val lastCode: MutableState<String?>,
    private val runningTitle: MutableState<String>,
    private val result: MutableState<UssdRunner.Result?>,
    private val recipeResult: MutableState<RecipeRunner.Result?>,
    private val macroProgress: MutableState<Pair<Int, Int>?>,
    private val running: MutableState<Boolean>,
) : Function1<Int?, Unit> {
    override fun invoke(simSlot: Int?) {
        // simSlot is an Int? and is forwarded unchanged, so a null slot reaches runNow as null.
        runNow(context, runToken, lastCode, runningTitle, result, recipeResult, macroProgress, running, code, simSlot)
    }
}
