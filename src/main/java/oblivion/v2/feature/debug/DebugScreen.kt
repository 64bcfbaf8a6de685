/*
 * Shows a developer screen for toggling dry-run mode and inspecting a status snapshot and the
 * stored log. DebugScreen holds two pieces of state: the dry-run flag and an integer refresh key.
 * Bumping the key makes the remembered view-model snapshot and the log lines be read again on the
 * next composition. The child cards hold no state of their own and only receive values and
 * callbacks. Log lines are read from OLog, reversed and capped. Each line is then split into time,
 * area, action and detail and colored by its action.
 */
package oblivion.v2.feature.debug

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import oblivion.v2.R
import oblivion.v2.core.debug.DebugMode
import oblivion.v2.core.log.OLog
import oblivion.v2.ui.format.formatDateTime

/**
 * Debug screen with a developer switch for the dry-run mode, a live status
 * view of the currently active security features and the persistent log.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DebugScreen(
    onBack: () -> Unit,
    vm: DebugViewModel = hiltViewModel(),
) {
    val ctx = LocalContext.current
    // Read from DebugMode only when this composable first enters composition. After that the local
    // flag changes only through the switch callback, so a change made elsewhere shows only after
    // the screen leaves and re-enters composition.
    var dryRun by remember { mutableStateOf(DebugMode.isDryRun(ctx)) }
    // Refresh key: each increment invalidates both remembered reads below. Its value itself is
    // never shown.
    var refresh by remember { mutableIntStateOf(0) }

    // Re-read whenever the refresh key changes.
    val state = remember(refresh) { vm.snapshot() }
    // Reads the log file synchronously during composition, once per refresh key value.
    val lines = remember(refresh) { loadLogLines() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.debug_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        }
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // When debug mode is unavailable, only a notice is drawn and the rest of the column is
            // skipped. The labelled return leaves the Scaffold content lambda, which is allowed
            // because Column is inline.
            if (!DebugMode.available) {
                Text(stringResource(R.string.debug_only_debug))
                return@Scaffold
            }

            // Order in the callback: persist the new flag, write a state snapshot, then update the
            // local flag and bump refresh so StateCard shows a vm snapshot taken after the change.
            DryRunCard(
                dryRun = dryRun,
                onChange = {
                    DebugMode.setDryRun(ctx, it)
                    DebugMode.writeStateSnapshot(ctx)
                    dryRun = it
                    refresh++
                },
            )

            StateCard(state, dryRun)

            LegendCard()

            // The callbacks are wrapped in remember so LogCard gets the same lambda instances on
            // every recomposition. They still increment the live refresh value because they
            // capture the state delegate, not a copied number.
            LogCard(
                lines = lines,
                onRefresh = remember { { refresh++ } },
                onClear = remember {
                    {
                        // Clearing the file and then bumping refresh makes loadLogLines run again
                        // against the cleared file.
                        OLog.clearFile()
                        refresh++
                    }
                },
            )
        }
    }
}

/**
 * The switch shows only the passed flag and forwards each toggle to onChange. onChange must update
 * that flag for the switch to move.
 */
@Composable
private fun DryRunCard(dryRun: Boolean, onChange: (Boolean) -> Unit) {
    Card {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.debug_dry_run_title),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                Switch(
                    checked = dryRun,
                    onCheckedChange = onChange,
                )
            }
            Text(
                text = stringResource(R.string.debug_dry_run_desc),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Live snapshot of the security-relevant app state — which of oblivion's
 * protections are active right now, vs. off.
 */
@Composable
private fun StateCard(state: DebugState, dryRun: Boolean) {
    val on = stringResource(R.string.dash_status_on)
    val off = stringResource(R.string.dash_status_off)
    val yes = stringResource(R.string.debug_yes)
    val no = stringResource(R.string.debug_no)
    // Parts are collected only when the guard reports anything active. If it does but neither pin
    // nor password is active, the list stays empty and the row shows off, as if the guard were
    // inactive.
    val guardParts = buildList {
        if (state.guard.anythingActive) {
            if (state.guard.pin.active) add(stringResource(R.string.dash_guard_pin))
            if (state.guard.password.active) add(stringResource(R.string.dash_guard_password))
        }
    }
    Card {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = stringResource(R.string.debug_status_title),
                style = MaterialTheme.typography.titleMedium,
            )
            StateRow(stringResource(R.string.debug_status_admin), if (state.adminActive) on else off)
            StateRow(
                stringResource(R.string.debug_status_guard),
                if (guardParts.isEmpty()) off else guardParts.joinToString(", "),
            )
            StateRow(
                stringResource(R.string.debug_status_deadman),
                if (state.deadman.isReady) {
                    // The deadline and wipe time are formatted with formatDateTime and passed into
                    // the string resource as a format argument.
                    stringResource(R.string.debug_status_deadman_on, formatDateTime(state.deadman.deadlineMs))
                } else off,
            )
            StateRow(
                stringResource(R.string.debug_status_scheduled),
                if (state.scheduled.isPlanned) {
                    stringResource(R.string.debug_status_scheduled_on, formatDateTime(state.scheduled.wipeAtMs))
                } else off,
            )
            StateRow(
                stringResource(R.string.debug_status_battery),
                if (state.batteryExempt) yes else no,
            )
            // This row uses the dryRun parameter rather than the snapshot, so it follows the
            // switch at once.
            StateRow(
                stringResource(R.string.debug_status_testmode),
                if (dryRun) on else off,
            )
        }
    }
}

/**
 * Label and value side by side with the value in bold. StateCard uses it for every status row.
 */
@Composable
private fun StateRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
        )
        // Weights 1 and 1.4 split the width about 42 to 58 percent between label and value. Top
        // alignment keeps the label level with the first line of a value that wraps.
        Text(
            text = value,
            modifier = Modifier.weight(1.4f),
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Static legend for the action keywords. Entries appear in the order of the list below.
 */
@Composable
private fun LegendCard() {
    Card {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = stringResource(R.string.debug_legend_title),
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(4.dp))
            listOf(
                R.string.debug_legend_RUN,
                R.string.debug_legend_SKIP,
                R.string.debug_legend_IGNORE,
                R.string.debug_legend_LOCK,
                R.string.debug_legend_FAIL,
            ).forEach { res ->
                Text(stringResource(res), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Receives lines already reversed and capped, plus refresh and clear callbacks owned by
 * DebugScreen.
 */
@Composable
private fun LogCard(lines: List<String>, onRefresh: () -> Unit, onClear: () -> Unit) {
    Card {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.debug_log_title),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(stringResource(R.string.debug_log_desc), style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onRefresh) { Text(stringResource(R.string.debug_log_refresh)) }
                TextButton(onClick = onClear) { Text(stringResource(R.string.debug_log_clear)) }
            }
            // The empty notice is shown in addition to the selection container, which then holds
            // an empty column.
            if (lines.isEmpty()) {
                Text(stringResource(R.string.debug_log_empty), style = MaterialTheme.typography.bodySmall)
            }
            // Lets the user select and copy text across all entries at once.
            SelectionContainer {
                Column {
                    lines.forEach { line ->
                        LogEntry(line)
                    }
                }
            }
        }
    }
}

/**
 * Applied after blank lines are dropped and the list is reversed. For a file with 350 non-blank
 * lines, only the last 200 are kept, newest first.
 */
private const val MAX_LINES = 200

/** Bauklötze für den Protokolltext: Zeit+Bereich grau, die Aktion farblich. */
@Composable
private fun LogEntry(line: String) {
    // At most four trimmed parts, so any further separators stay inside the detail: "10:00 | Wipe
    // | AUSGELÖST | a | b" gives the detail "a | b".
    val parts = line.split(" | ", limit = 4).map { it.trim() }
    // Lines with fewer than three parts are shown unchanged in a small monospace font, without
    // coloring.
    if (parts.size < 3) {
        Text(line, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        return
    }
    val time = parts[0]
    val area = parts[1]
    val what = parts[2]
    // A three-part line has no detail. It gets an empty string, which skips the detail span below.
    val detail = parts.getOrElse(3) { "" }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val highlight = whatColor(what, detail)
    val text = buildAnnotatedString {
        // Time and area go on a muted first line. The newline puts the action and detail on a
        // second line.
        withStyle(SpanStyle(color = muted, fontSize = 10.sp)) { append("$time · $area\n") }
        withStyle(SpanStyle(color = highlight, fontSize = 12.sp, fontWeight = FontWeight.Bold)) {
            append(what)
        }
        if (detail.isNotEmpty()) {
            withStyle(SpanStyle(fontSize = 12.sp)) { append("  $detail") }
        }
    }
    Text(text = text, lineHeight = 15.sp)
}

/**
 * Branches are checked from top to bottom and the first match wins. An ENTSCHEIDUNG whose detail
 * does not start with LÖSCHEN falls through to the default onSurface color.
 */
@Composable
private fun whatColor(what: String, detail: String): Color = when {
    what == "FEHLER" || what == "FEHLGESCHLAGEN" -> MaterialTheme.colorScheme.error
    what == "ENTSCHEIDUNG" && detail.startsWith("LÖSCHEN") -> MaterialTheme.colorScheme.error
    // A fixed color that stays the same in light and dark themes, unlike the theme colors used by
    // the other branches.
    what in setOf("WARNUNG", "NICHT AUSGEFÜHRT", "TESTMODUS") -> Color(0xFFE0A100)
    what in setOf("ANGEFORDERT", "AUSFÜHRUNG", "AUSGEFÜHRT") -> MaterialTheme.colorScheme.error
    what == "AUSGELÖST" -> MaterialTheme.colorScheme.primary
    else -> MaterialTheme.colorScheme.onSurface
}

/** Liest die Protokollzeilen (neueste zuerst, begrenzt) aus OLog. */
private fun loadLogLines(): List<String> =
    OLog.readFile().lines().filter { it.isNotBlank() }.asReversed().take(MAX_LINES)
