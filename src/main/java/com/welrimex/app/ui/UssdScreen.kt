/*
 * Lists USSD codes and curated recipes, and runs them through UssdRunner and RecipeRunner, with
 * dialogs for progress, results, confirmations, macro previews and SIM choice. UssdScreen
 * remembers every piece of UI state as a MutableState holder and passes the holders to the
 * top-level functions, which write to them; the dialogs recompose from whatever those holders
 * contain. A tap goes through the safety refusal check, then the confirmation check, then the
 * CALL_PHONE request in withPermission, then SIM selection in resolveSimThen, and only then
 * reaches a runner. Each run increments a shared token so that only the newest run's callback can
 * write results.
 */
package com.welrimex.app.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.welrimex.app.analytics.Analytics
import com.welrimex.app.bundles.RecipeRunner
import com.welrimex.app.bundles.UssdCatalog
import com.welrimex.app.bundles.UssdRecipe
import com.welrimex.app.bundles.UssdRunner
import com.welrimex.app.bundles.UssdSafety
import com.welrimex.app.data.SimCard
import com.welrimex.app.data.SimInfo
import com.welrimex.app.ui.components.HushTopBar
import com.welrimex.app.ui.components.ListRowTile
import com.welrimex.app.ui.components.SectionHeader
import com.welrimex.app.ui.components.SectionLabel
import com.welrimex.app.ui.components.colorForName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * USSD codes and curated recipes grouped by category. Refuses anything the
 * safety filter flags, gates money-affecting codes behind a confirmation, and
 * shows the network's text reply in a dialog.
 */
@Composable
fun UssdScreen(onBack: () -> Unit, initialCategory: String? = null) {
    val ctx = LocalContext.current

    // The list first shows UssdCatalog.defaults, then swaps in whatever fetchUssdCodes returns,
    // fetched on the IO dispatcher; produceState restarts only when the composable leaves and
    // re-enters composition.
    val codes by produceState(initialValue = UssdCatalog.defaults) {
        value = withContext(Dispatchers.IO) { fetchUssdCodes() }
    }
    // Same pattern as codes: the default recipes show until loadRecipes finishes off the main
    // thread.
    val recipes by produceState(initialValue = UssdCatalog.defaultRecipes) {
        value = withContext(Dispatchers.IO) { loadRecipes() }
    }
    // With initialCategory set, only that one key survives the filter, so a category that has no
    // codes leaves an empty map rather than falling back to everything.
    val grouped = remember(codes, initialCategory) {
        val all = codes.groupBy { it.category }
        if (initialCategory != null) all.filterKeys { it == initialCategory } else all
    }
    // Curated recipes, deduped by id and grouped by tier.
    val recipesDeduped = remember(recipes) { recipes.distinctBy { it.id } }
    // Built from the deduped list, so each id maps to the first recipe that carried it; macro legs
    // are looked up here by id.
    val recipeById = remember(recipesDeduped) { recipesDeduped.associateBy { it.id } }
    // The category filter runs before grouping, so a tier with no recipe in the chosen category
    // gets no key at all.
    val recipesByTier = remember(recipesDeduped, initialCategory) {
        recipesDeduped
            .filter { initialCategory == null || it.category == initialCategory }
            .groupBy { it.tier }
    }

    // The raw MutableState objects are kept alongside the delegated vars because the top-level run
    // functions take the holders and assign .value themselves.
    val runningState = remember { mutableStateOf(false) }
    var running by runningState
    val runningTitleState = remember { mutableStateOf("") }
    val runningTitle by runningTitleState
    // A non-null pair (i, n) switches the progress title to the macro form; null means a single
    // code or recipe is running, and runningTitle is shown instead.
    val macroProgressState = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var macroProgress by macroProgressState
    val resultState = remember { mutableStateOf<UssdRunner.Result?>(null) }
    var result by resultState
    val lastCodeState = remember { mutableStateOf<String?>(null) }
    var lastCode by lastCodeState
    val recipeResultState = remember { mutableStateOf<RecipeRunner.Result?>(null) }
    var recipeResult by recipeResultState
    val pendingRecipeConfirmState = remember { mutableStateOf<UssdRecipe?>(null) }
    var pendingRecipeConfirm by pendingRecipeConfirmState
    // Holds the code together with the network it was listed under, so a confirmed run can still
    // pick the matching SIM.
    val pendingCodeConfirmState = remember { mutableStateOf<Pair<String, String?>?>(null) }
    var pendingCodeConfirm by pendingCodeConfirmState
    val recipeForPreviewState = remember { mutableStateOf<UssdRecipe?>(null) }
    var recipeForPreview by recipeForPreviewState
    // Bumped on cancel/re-run so a slow in-flight USSD callback can't overwrite
    // a newer result (cancelling the dialog doesn't abort the radio request).
    val runTokenState = remember { mutableStateOf(0) }
    // The action parked while the CALL_PHONE request is outstanding; only the permLauncher
    // callback consumes it.
    val pendingPermActionState = remember { mutableStateOf<(() -> Unit)?>(null) }
    var pendingPermAction by pendingPermActionState
    // The SIMs in display order, paired with the continuation that receives the chosen subId.
    val simChoiceState = remember { mutableStateOf<Pair<List<SimCard>, (Int?) -> Unit>?>(null) }
    var simChoice by simChoiceState

    // Runs the parked action on grant and shows a failure result on denial.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val action = pendingPermAction
        // Cleared before invoking, so each parked action runs at most once, even if another
        // permission result arrives later.
        pendingPermAction = null
        // Granted with nothing parked does nothing; denial shows the message even when no action
        // was parked.
        if (granted && action != null) action() else if (!granted) {
            result = UssdRunner.Result.Failure(
                "Phone permission is needed to run codes in the app. You can still use Dial.",
            )
        }
    }

    // The SIM picker reads the SIMs through READ_PHONE_STATE; without it codes run on the default SIM.
    val simsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Keyed on Unit, so this asks once when the screen enters composition, and only if the
    // SIM-reading permission is missing; simsLauncher ignores the answer.
    LaunchedEffect(Unit) { if (!SimInfo.hasPermission(ctx)) SimsPermissionRequest(simsLauncher)() }

    Scaffold(
        topBar = { HushTopBar(initialCategory ?: "USSD codes", onBack) },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = UssdListContent(
                recipesByTier, grouped, recipeById, runningState, recipeForPreviewState, recipeResultState,
                pendingRecipeConfirmState, ctx, runTokenState, lastCodeState, runningTitleState, resultState,
                macroProgressState, simChoiceState, permLauncher, pendingPermActionState, pendingCodeConfirmState,
            ),
        )
    }
    // Progress dialog while a code, recipe or macro runs: shows "(i of n)" for
    // macros and lets the user cancel.
    if (running) {
        // Both outside-dismiss and Cancel go through StopRunAction with the run token holder, so
        // the same handling applies either way.
        AlertDialog(
            onDismissRequest = StopRunAction(runningState, runTokenState),
            confirmButton = {},
            dismissButton = { TextButton(onClick = StopRunAction(runningState, runTokenState)) { Text("Cancel") } },
            title = {
                val prog = macroProgress
                Text(
                    if (prog != null) "Running… (${prog.first} of ${prog.second})"
                    else "Running $runningTitle…"
                )
            },
            text = { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) },
        )
    }

    // Response dialog — real network reply, or a failure message.
    result?.let { res ->
        val success = res is UssdRunner.Result.Success
        // "Open in Dialer" appears only when lastCode is non-null; runNow and the refusal path in
        // onRunCode set it, and runRecipe sets it to the recipe's first code.
        AlertDialog(
            onDismissRequest = ClearResultAction(resultState),
            confirmButton = { TextButton(onClick = ClearResultAction(resultState)) { Text("OK") } },
            dismissButton = {
                lastCode?.let { code ->
                    TextButton(onClick = DialCodeAction(ctx, code, resultState)) { Text("Open in Dialer") }
                }
            },
            title = { Text(if (success) "Network response" else "Couldn't run it") },
            text = {
                Text(
                    when (res) {
                        is UssdRunner.Result.Success -> res.message
                        is UssdRunner.Result.Failure -> res.message
                    },
                    modifier = Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState()),
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
        )
    }

    // Recipe run-result dialogs, per recipeResult's sealed Result: Success
    // shows per-step lines, Failure shows the completed steps plus the cause,
    // RedLineRefused shows the reason and a way to dial the code manually.
    recipeResult?.let { res ->
        val body: String
        // All three vals are assigned in every branch of the when below, so any new Result subtype
        // must assign title, dialCode and body too, or this will not compile.
        val title: String
        val dialCode: String?
        when (res) {
            is RecipeRunner.Result.Success -> {
                title = "Result"
                dialCode = null
                // For example, two steps become two StepSummary strings separated by a blank line;
                // no steps at all gives just "Done.".
                body = if (res.steps.isEmpty()) "Done."
                       else res.steps.joinToString("\n\n", transform = StepSummary)
            }
            is RecipeRunner.Result.Failure -> {
                title = "Couldn't complete it"
                dialCode = res.failedCode
                // With completed steps, their summaries come first, then a blank line, then the
                // failure message; with none, only the message shows.
                val prefix = if (res.steps.isEmpty()) ""
                             else res.steps.joinToString("\n\n", transform = StepResultSummary) + "\n\n"
                body = prefix + res.message
            }
            is RecipeRunner.Result.RedLineRefused -> {
                title = "Open in the dialer"
                // firstCode can be null, for example when the recipe has no steps, and then the
                // dialog shows no dial button.
                dialCode = res.firstCode
                body = res.reason
            }
            // Single-recipe runs route NeedsConfirm to pendingRecipeConfirm;
            // a macro's result can still land here.
            is RecipeRunner.Result.NeedsConfirm -> {
                title = "Confirm needed"
                dialCode = null
                body = "This action needs your confirmation before it runs."
            }
        }
        AlertDialog(
            onDismissRequest = ClearRecipeResultAction(recipeResultState),
            confirmButton = { TextButton(onClick = ClearRecipeResultAction(recipeResultState)) { Text("OK") } },
            dismissButton = {
                dialCode?.let { code ->
                    TextButton(onClick = DialRecipeCodeAction(ctx, code, recipeResultState)) {
                        Text("Open in Dialer")
                    }
                }
            },
            title = { Text(title) },
            text = {
                Text(
                    body,
                    modifier = Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState()),
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
        )
    }

    // Shown for a money-affecting recipe that onRunRecipe or runRecipe parked for confirmation;
    // "Run now" hands it to ConfirmRecipeAndRun.
    pendingRecipeConfirm?.let { recipe ->
        AlertDialog(
            onDismissRequest = ClearPendingConfirm(pendingRecipeConfirmState),
            title = { Text(recipe.label) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (recipe.description.isNotBlank()) {
                        Text(recipe.description, style = MaterialTheme.typography.bodyMedium)
                    }
                    Text(
                        recipe.steps.joinToString("  ·  ", transform = UssdStepCode),
                        style = MaterialTheme.typography.titleMedium,
                        fontFamily = FontFamily.Monospace,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        "This can change your account or spend money. It runs only after you confirm.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = ConfirmRecipeAndRun(
                        pendingRecipeConfirmState, recipe, ctx, runTokenState, lastCodeState, runningTitleState, resultState,
                        recipeResultState, macroProgressState, runningState, simChoiceState, permLauncher, pendingPermActionState,
                    ),
                ) { Text("Run now") }
            },
            dismissButton = {
                TextButton(onClick = ClearPendingConfirm(pendingRecipeConfirmState)) { Text("Cancel") }
            },
        )
    }

    // The pair is destructured into the code to show and the network, which is passed on to
    // ConfirmCodeAndRun for SIM matching.
    pendingCodeConfirm?.let { (code, network) ->
        AlertDialog(
            onDismissRequest = ClearPendingCodeConfirm(pendingCodeConfirmState),
            title = { Text("Run this code?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        code,
                        style = MaterialTheme.typography.titleMedium,
                        fontFamily = FontFamily.Monospace,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        "This isn't a known balance check — it may spend money or change your account. It runs only after you confirm.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = ConfirmCodeAndRun(
                        pendingCodeConfirmState, network, code, ctx, runTokenState, lastCodeState, runningTitleState, resultState,
                        recipeResultState, macroProgressState, runningState, simChoiceState, permLauncher, pendingPermActionState,
                    ),
                ) { Text("Run now") }
            },
            dismissButton = {
                TextButton(onClick = ClearPendingCodeConfirm(pendingCodeConfirmState)) { Text("Cancel") }
            },
        )
    }

    // Macro preview dialog: lists each leg with its first code before the
    // user confirms the chain.
    recipeForPreview?.let { recipe ->
        val legs = recipe.macro.mapNotNull { recipeById[it] }
        // legs comes from mapNotNull, so macro ids that are missing from recipeById are silently
        // left out of this list.
        AlertDialog(
            onDismissRequest = { recipeForPreview = null },
            title = { Text(recipe.label) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "Runs these, in order:",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    legs.forEach { leg ->
                        val label = leg.label
                        // A leg with no steps shows only its label, because the code falls back to
                        // an empty string.
                        val code = leg.steps.firstOrNull()?.code.orEmpty()
                        Text(
                            "•  $label   $code",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    recipeForPreview = null
                    val blocked = recipe.steps.any { UssdSafety.mustRefuse(it.code) }
                    when {
                        // The dial code is the first step the safety filter refuses, else the
                        // first step, else null; the check looks at recipe.steps, not at the legs
                        // listed above.
                        blocked -> recipeResult = RecipeRunner.Result.RedLineRefused(
                            recipe,
                            "This needs your PIN or is a banking code — open it in the dialer so you enter it yourself.",
                            recipe.steps.firstOrNull { UssdSafety.mustRefuse(it.code) }?.code
                                ?: recipe.steps.firstOrNull()?.code,
                        )
                        else -> PermissionLambda(
                            recipeForPreviewState, recipe, ctx, recipeById, runTokenState, lastCodeState, runningTitleState,
                            resultState, recipeResultState, runningState, macroProgressState, simChoiceState, permLauncher,
                            pendingPermActionState,
                        )()
                    }
                }) { Text("Run now") }
            },
            dismissButton = {
                TextButton(onClick = { recipeForPreview = null }) { Text("Cancel") }
            },
        )
    }

    // Dual-SIM picker — shown when two or more SIMs are present and there is
    // no single network match. Matching SIMs are listed first.
    simChoice?.let { (sims, then) ->
        AlertDialog(
            onDismissRequest = ClearSimChoiceLambda(simChoiceState),
            confirmButton = {},
            dismissButton = { TextButton(onClick = ClearSimChoiceLambda(simChoiceState)) { Text("Cancel") } },
            title = { Text("Choose a SIM") },
            text = {
                Column {
                    // The order comes from resolveSimThen: SIMs matching the preferred network
                    // first, then the rest.
                    sims.forEach { sim ->
                        TextButton(
                            onClick = SimPickLambda(then, sim, simChoiceState),
                            modifier = Modifier.fillMaxWidth(),
                        ) { with(SimLabelContent(sim)) { invoke() } }
                    }
                }
            },
        )
    }

}

/** Request CALL_PHONE first if needed, then run the action (or park it). */
internal fun withPermission(
    context: Context,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingPermAction: MutableState<(() -> Unit)?>,
    action: () -> Unit,
) {
    // With CALL_PHONE already granted, the action runs at once and nothing is parked.
    if (UssdRunner.hasPermission(context)) action()
    else {
        // The action is parked before launch because permLauncher's callback reads
        // pendingPermAction when the user answers.
        pendingPermAction.value = action
        permLauncher.launch(android.Manifest.permission.CALL_PHONE)
    }
}

/**
 * Resolve which SIM to run on, then call [action] with a subId (or null for
 * the default). A single network match is auto-selected; otherwise, with
 * two or more SIMs, a picker is shown with the matching SIMs first.
 */
internal fun resolveSimThen(
    context: Context,
    simChoice: MutableState<Pair<List<SimCard>, (Int?) -> Unit>?>,
    preferredNetwork: String?,
    action: (Int?) -> Unit,
) {
    val sims = SimInfo.sims(context)
    // A blank preference or "any" counts as no preference, so matching stays empty.
    val net = preferredNetwork?.takeIf { it.isNotBlank() && it != "any" }
    val matching = if (net != null) sims.filter { simMatchesNetwork(it, net) } else emptyList()
    when {
        // Exactly one SIM whose name matches the network runs without asking, even if more SIMs
        // are present.
        matching.size == 1 -> action(matching.first().subId)
        // Two or more SIMs with zero or several matches open the picker. For example, sims [A
        // "Airtel", B "MTN 1", C "MTN 2"] with net "mtn" gives matching [B, C], so the list is [B,
        // C, A]; removal from the rest uses SimCard equality.
        sims.size >= 2 -> simChoice.value = (matching + (sims - matching.toSet())) to action
        else -> action(sims.firstOrNull()?.subId)
    }
}

/**
 * Starts a single-code run. Incrementing runToken and capturing the result means that a callback
 * from an older run, or from one stopped from the progress dialog, is ignored.
 */
internal fun runNow(
    context: Context,
    runToken: MutableState<Int>,
    lastCode: MutableState<String?>,
    runningTitle: MutableState<String>,
    result: MutableState<UssdRunner.Result?>,
    recipeResult: MutableState<RecipeRunner.Result?>,
    macroProgress: MutableState<Pair<Int, Int>?>,
    running: MutableState<Boolean>,
    code: String,
    subId: Int?,
) {
    Analytics.event(context, "ussd_run")
    // The increment must come before the capture, so this run's token differs from every earlier
    // run's.
    runToken.value++
    val token = runToken.value
    lastCode.value = code
    runningTitle.value = code
    // Earlier result dialogs are cleared so that no stale reply stays on screen under the progress
    // dialog.
    result.value = null
    recipeResult.value = null
    macroProgress.value = null
    running.value = true
    UssdRunner.run(context, code, subId) { r ->
        if (token == runToken.value) {
            running.value = false
            result.value = r
        }
    }
}

/**
 * Shared single-recipe run path: clears dialog state, calls the runner,
 * and routes a NeedsConfirm result to [pendingConfirm] (used by both
 * the run flow and the confirm dialog).
 */
internal fun runRecipe(
    context: Context,
    runToken: MutableState<Int>,
    lastCode: MutableState<String?>,
    runningTitle: MutableState<String>,
    result: MutableState<UssdRunner.Result?>,
    recipeResult: MutableState<RecipeRunner.Result?>,
    macroProgress: MutableState<Pair<Int, Int>?>,
    running: MutableState<Boolean>,
    pendingConfirm: MutableState<UssdRecipe?>,
    recipe: UssdRecipe,
    subId: Int?,
    confirmed: Boolean,
) {
    // The event is logged only for a confirmed run or one that does not affect money; an
    // unconfirmed money-affecting pass, which may come back as NeedsConfirm, is not counted.
    if (confirmed || !recipe.moneyAffecting) Analytics.event(context, "ussd_run")
    runToken.value++
    val token = runToken.value
    // Null when the recipe has no steps.
    lastCode.value = recipe.steps.firstOrNull()?.code
    runningTitle.value = recipe.label
    result.value = null
    recipeResult.value = null
    macroProgress.value = null
    running.value = true
    RecipeRunner.run(context, recipe, subId, confirmed) { res ->
        if (token == runToken.value) {
            running.value = false
            // NeedsConfirm reopens the confirmation dialog for this recipe instead of showing a
            // result, so the user can rerun it as confirmed.
            if (res is RecipeRunner.Result.NeedsConfirm) {
                pendingConfirm.value = recipe
            } else {
                recipeResult.value = res
            }
        }
    }
}

/**
 * Chain a macro's legs sequentially, reporting "(i, n)" progress through
 * `macroProgress` for the progress dialog.
 */
internal fun runMacroNow(
    context: Context,
    recipeById: Map<String, UssdRecipe>,
    runToken: MutableState<Int>,
    lastCode: MutableState<String?>,
    runningTitle: MutableState<String>,
    result: MutableState<UssdRunner.Result?>,
    recipeResult: MutableState<RecipeRunner.Result?>,
    running: MutableState<Boolean>,
    macroProgress: MutableState<Pair<Int, Int>?>,
    r: UssdRecipe,
    subId: Int?,
) {
    // Uses the same token guard as runNow and runRecipe, so starting any other run invalidates
    // this macro's progress and done callbacks.
    runToken.value++
    val token = runToken.value
    // Cleared because a macro's result appears in the recipe-result dialog, which takes its dial
    // code from the result, not from lastCode.
    lastCode.value = null
    runningTitle.value = r.label
    result.value = null
    recipeResult.value = null
    running.value = true
    // n counts every id in macro, including ids that recipeById cannot resolve, so progress starts
    // at "0 of n" before the first leg reports.
    macroProgress.value = 0 to r.macro.size
    RecipeRunner.runMacro(
        context,
        r,
        recipeById,
        subId,
        onProgress = { i, n ->
            if (token == runToken.value) macroProgress.value = i to n
        },
        onDone = { res ->
            if (token == runToken.value) {
                // Progress is cleared along with running, so the next single run shows its plain
                // title.
                running.value = false
                macroProgress.value = null
                recipeResult.value = res
            }
        },
    )
}

/**
 * Entry point for tapping a catalogue code: it refuses, asks for confirmation, or runs after the
 * permission and SIM steps.
 */
internal fun onRunCode(
    running: MutableState<Boolean>,
    lastCode: MutableState<String?>,
    result: MutableState<UssdRunner.Result?>,
    pendingCodeConfirm: MutableState<Pair<String, String?>?>,
    context: Context,
    runToken: MutableState<Int>,
    runningTitle: MutableState<String>,
    recipeResult: MutableState<RecipeRunner.Result?>,
    macroProgress: MutableState<Pair<Int, Int>?>,
    simChoice: MutableState<Pair<List<SimCard>, (Int?) -> Unit>?>,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingPermAction: MutableState<(() -> Unit)?>,
    code: String,
    network: String?,
) {
    // Taps are ignored while any run is in progress.
    if (running.value) return
    when {
        // Refusal is checked before confirmation, so a code that trips both checks is refused.
        // lastCode is set so the failure dialog offers "Open in Dialer" with this code.
        UssdSafety.mustRefuse(code) -> {
            lastCode.value = code
            result.value = UssdRunner.Result.Failure(
                "This looks like a banking or PIN code — open it in the dialer so you enter it yourself.",
            )
        }
        // The code and network are parked, and nothing runs until the confirm dialog's "Run now".
        UssdSafety.requiresConfirm(code) -> pendingCodeConfirm.value = code to network
        else -> withPermission(context, permLauncher, pendingPermAction) {
            // The network the code was listed under is used to choose the SIM, and the run starts
            // in the continuation once a subId, or null for the default SIM, is known.
            resolveSimThen(context, simChoice, network, RunNowLambda(code, context, runToken, lastCode, runningTitle, result, recipeResult, macroProgress, running))
        }
    }
}

/**
 * Entry point for a recipe tap: it blocks red-line recipes, parks those needing confirmation, or
 * runs them through the permission and SIM steps.
 */
internal fun onRunRecipe(
    running: MutableState<Boolean>,
    recipeResult: MutableState<RecipeRunner.Result?>,
    pendingConfirm: MutableState<UssdRecipe?>,
    context: Context,
    runToken: MutableState<Int>,
    lastCode: MutableState<String?>,
    runningTitle: MutableState<String>,
    result: MutableState<UssdRunner.Result?>,
    macroProgress: MutableState<Pair<Int, Int>?>,
    simChoice: MutableState<Pair<List<SimCard>, (Int?) -> Unit>?>,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingPermAction: MutableState<(() -> Unit)?>,
    recipe: UssdRecipe,
) {
    if (running.value) return
    // Red lines refuse/open in dialer rather than running.
    val redStep = recipe.steps.firstOrNull { UssdSafety.mustRefuse(it.code) }
    // Any non-null redLine value blocks the recipe, as does any step the safety filter refuses.
    val isBlocked = recipe.redLine != null || redStep != null
    when {
        isBlocked -> {
            // Only the redLine value "banking" gets the bank-app wording; every other block reason
            // uses the PIN/banking dialer text.
            val reason = if (recipe.redLine == "banking")
                "Banking USSD isn't run in the app. Use your bank's app or the dialer."
            else
                "This needs your PIN or is a banking code — open it in the dialer so you enter it yourself."
            // The refused step's code is preferred, then the first step's code; null leaves the
            // result dialog without a dial button.
            val code = redStep?.code ?: recipe.steps.firstOrNull()?.code
            recipeResult.value = RecipeRunner.Result.RedLineRefused(recipe, reason, code)
        }
        // Parked for the confirm dialog before any permission prompt, so the user confirms first.
        RecipeRunner.needsConfirm(recipe) -> pendingConfirm.value = recipe
        else -> withPermission(context, permLauncher, pendingPermAction) {
            // The recipe's own network decides which SIM it runs on.
            resolveSimThen(context, simChoice, recipe.network, RunRecipeCallback(context, runToken, lastCode, runningTitle, result, recipeResult, macroProgress, running, pendingConfirm, recipe))
        }
    }
}

/** The Run label of a quick check's button. */
internal object ComposableSingletonsUssdScreenKt {
    /**
     * The composable lambda that draws the "Run" text inside a button's RowScope.
     */
    val runButtonLabel: @Composable RowScope.() -> Unit = { Text("Run") }
}

@Composable
internal fun MyReportsHeader() = SectionHeader("My reports", "Balances and checks, read from the network's reply")

@Composable
internal fun AiRecipesHeader() = SectionLabel("AI recipes")

@Composable
internal fun Tier3Header() = SectionLabel("Quick checks")

@Composable
internal fun Tier1Header() = SectionLabel("Read-only checks")

@Composable
internal fun Tier2Header() = SectionLabel("Assisted dial")

@Composable
internal fun AllCodesHeader() = SectionHeader("All codes")

@Composable
internal fun InsightsNote() = Text(
    "Banking and PIN codes open in the dialer, so you type them yourself.",
    style = MaterialTheme.typography.bodySmall,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
)

/** Tile for one curated recipe: Run, plus Dial when it has a first code.
 *  Subtitle is the description (or the first code) with a "needs confirm"
 *  suffix for money-affecting recipes. */
@Composable
internal fun RecipeRow(
    recipe: UssdRecipe,
    onRun: () -> Unit,
    onDial: (String) -> Unit,
) {
    val firstCode = recipe.steps.firstOrNull()?.code
    // With a blank description, the subtitle falls back to the first step's code, or to empty text
    // when there are no steps.
    val desc = recipe.description.ifBlank { firstCode.orEmpty() }
    // The suffix depends only on moneyAffecting, not on RecipeRunner.needsConfirm, which is what
    // actually parks the recipe.
    val suffix = if (recipe.moneyAffecting) "  ·  needs confirm" else ""
    ListRowTile(
        title = "${recipe.label}",
        subtitle = "$desc$suffix",
        icon = iconForUssdCategory(recipe.category),
        tint = colorForName(recipe.category),
        compact = true,
        trailing = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onRun) { Text("Run") }
                // The Dial button appears only when the recipe has a first step code.
                firstCode?.let { code ->
                    TextButton(onClick = RecipeRowDialLambda(onDial, code)) { Text("Dial") }
                }
            }
        },
    )
}

/**
 * Pick a semantic icon from the category string; falls back to a dial pad.
 */
fun iconForUssdCategory(category: String): ImageVector {
    // Branches are tested in order on substrings, and the first hit wins. For example, "Bank
    // balance" gets the wallet icon, not the bank icon, and "Account opening" gets the badge icon
    // because it contains "nin".
    val c = category.lowercase()
    return when {
        "balance" in c -> Icons.Filled.AccountBalanceWallet
        "buy" in c || "borrow" in c -> Icons.Filled.ShoppingCart
        "nin" in c || "sim" in c -> Icons.Filled.Badge
        "number" in c || "device" in c -> Icons.Filled.Smartphone
        "manage" in c -> Icons.Filled.Tune
        "quick" in c -> Icons.Filled.Bolt
        "bank" in c -> Icons.Filled.AccountBalance
        else -> Icons.Filled.Dialpad
    }
}

/**
 * Map a label to a network key by scanning the lowercased text for a known
 * carrier keyword, so "MTN 1" maps to "mtn", "Airtel" to "airtel", etc.
 * Returns null when no keyword is found (e.g. a bare "SIM 1").
 */
internal fun networkOf(label: String): String? {
    // The first keyword found in order wins, and matching is by substring, so any label containing
    // "glo" maps to "glo".
    val l = label.lowercase()
    return when {
        "mtn" in l -> "mtn"
        "airtel" in l -> "airtel"
        "glo" in l -> "glo"
        "9mobile" in l || "etisalat" in l -> "9mobile"
        else -> null
    }
}

/** True if the SIM's name contains the carrier keyword for [network]. */
private fun simMatchesNetwork(sim: SimCard, network: String): Boolean {
    // Accepts the same keys that networkOf returns; any other key matches no SIM, which in
    // resolveSimThen leads to the picker (two or more SIMs) or the first SIM.
    val name = sim.name.lowercase()
    return when (network) {
        "9mobile" -> "9mobile" in name || "etisalat" in name
        "airtel" -> "airtel" in name
        "glo" -> "glo" in name
        "mtn" -> "mtn" in name
        else -> false
    }
}
