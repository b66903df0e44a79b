/*
 * Handles the user confirming one code for a network. invoke clears the pending confirmation, then
 * passes a ResolveSimForCode action to withPermission. That action resolves a SIM for network and
 * gives the slot to RunCodeLambda, which calls runNow. The state fields are only forwarded down
 * this chain and never read here.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.welrimex.app.bundles.RecipeRunner
import com.welrimex.app.bundles.UssdRunner
import com.welrimex.app.data.SimCard
import kotlin.Pair

/** The user confirmed the code: clear the pending confirmation, then, with
 * permission, resolve the SIM and run it. */
internal class ConfirmCodeAndRun(
    private val pendingCodeConfirm: MutableState<Pair<String, String?>?>,
    private val network: String?,
    private val code: String,
    private val context: Context,
    private val runToken: MutableState<Int>,
    private val lastCode: MutableState<String?>,
    private val runningTitle: MutableState<String>,
    private val result: MutableState<UssdRunner.Result?>,
    private val recipeResult: MutableState<RecipeRunner.Result?>,
    private val macroProgress: MutableState<Pair<Int, Int>?>,
    private val running: MutableState<Boolean>,
    private val simChoice: MutableState<Pair<List<SimCard>, (Int?) -> Unit>?>,
    private val permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingPermAction: MutableState<(() -> Unit)?>,
) : Function0<Unit> {
    override fun invoke() {
        // Cleared before the permission step, so the dialog closes whatever withPermission then
        // does.
        pendingCodeConfirm.value = null
        withPermission(context, permLauncher, pendingPermAction, ResolveSimForCode(network, code, context, runToken, lastCode, runningTitle, result, recipeResult, macroProgress, running, simChoice))
    }
}
