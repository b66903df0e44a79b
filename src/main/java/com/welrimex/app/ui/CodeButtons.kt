/*
 * Draws a row with two text buttons, Run and Dial, for one UssdCode. Run passes the code string,
 * the network that networkOf derives from the code's label, and every shared screen-state holder
 * to onRunCode. Because the holders are passed as the same MutableState objects the caller owns,
 * any changes onRunCode makes are visible to the rest of the screen. Dial ignores all of that
 * state and hands only the code string to QuickCodes.dial.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.welrimex.app.bundles.QuickCodes
import com.welrimex.app.bundles.RecipeRunner
import com.welrimex.app.bundles.UssdCode
import com.welrimex.app.bundles.UssdRunner
import com.welrimex.app.data.SimCard

internal class CodeButtons(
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
) {
    @Composable
    operator fun invoke() {
        // The buttons sit 2 dp apart and align to the top of the row.
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = { runCode() }) {
                Text("Run")
            }
            TextButton(onClick = { dialCode() }) {
                Text("Dial")
            }
        }
    }

    /**
     * The arguments are positional, so their order must match onRunCode's parameter list exactly.
     * RunCodeAction makes the same call with named arguments.
     */
    private fun runCode() {
        onRunCode(
            running,
            lastCode,
            result,
            pendingCodeConfirm,
            context,
            runToken,
            runningTitle,
            recipeResult,
            macroProgress,
            simChoice,
            permLauncher,
            pendingPermAction,
            code.code,
            networkOf(code.label),
        )
    }

    /**
     * This uses none of the state fields, so dialing leaves running, result and the other holders
     * unchanged.
     */
    private fun dialCode() {
        QuickCodes.dial(context, code.code)
    }
}
