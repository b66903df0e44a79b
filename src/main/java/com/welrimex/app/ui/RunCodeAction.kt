/*
 * Packages a run of one UssdCode as a no-argument callback that can be stored and called later.
 * Construction keeps the code and the screen's shared MutableState holders as references. invoke
 * forwards them by name to onRunCode, together with the code string and the network derived from
 * the label. Because the holders are references, onRunCode sees whatever values they hold when
 * invoke runs, not the values they held when the action was built.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.RecipeRunner
import com.welrimex.app.bundles.UssdCode
import com.welrimex.app.bundles.UssdRunner
import com.welrimex.app.data.SimCard

private class RunCodeAction(
    private val code: UssdCode,
    private val running: MutableState<Boolean>,
    private val lastCode: MutableState<String?>,
    private val result: MutableState<UssdRunner.Result?>,
    private val pendingCodeConfirm: MutableState<Pair<String, String?>?>,
    private val context: Context,
    private val runToken: MutableState<Int>,
    private val runningTitle: MutableState<String>,
    private val recipeResult: MutableState<RecipeRunner.Result?>,
    private val macroProgress: MutableState<Pair<Int, Int>?>,
    private val simChoice: MutableState<Pair<List<SimCard>, (Int?) -> Unit>?>,
    private val permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingPermAction: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        onRunCode(
            running = running,
            lastCode = lastCode,
            result = result,
            pendingCodeConfirm = pendingCodeConfirm,
            context = context,
            runToken = runToken,
            runningTitle = runningTitle,
            recipeResult = recipeResult,
            macroProgress = macroProgress,
            simChoice = simChoice,
            permLauncher = permLauncher,
            pendingPermAction = pendingPermAction,
            code = code.code,
            network = networkOf(code.label),
        )
    }
}
