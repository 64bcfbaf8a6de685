/*
 * Renders the settings screen for inactivity-triggered erasure, keeping an editable draft interval
 * (a unit plus number text) in local state next to the stored configuration collected from the
 * view model. On each recomposition the view model turns the draft into milliseconds, and a null
 * result marks the input invalid and blocks activation. Turning on or updating the interval does
 * not call the view model directly: it opens a confirmation dialog showing the resulting deadline,
 * and only that dialog's confirm button calls activate. Deactivation happens immediately. The
 * status and rules cards show the stored deadline and the remaining time.
 */
package oblivion.v2.feature.deadman

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import oblivion.v2.R
import oblivion.v2.ui.format.formatDateTime
import oblivion.v2.ui.format.formatDuration

/**
 * Bildschirm der Inaktivitäts-Löschung. Einschalten oder das Intervall ändern geht über einen
 * Bestätigungsdialog, der die sich ergebende Frist zeigt.
 */
@Composable
fun DeadmanScreen(onBack: () -> Unit, vm: DeadmanViewModel = hiltViewModel()) {
    // Stored configuration as lifecycle-aware state; its enabled flag, interval and timestamps
    // drive the action and status cards, while the draft below is only seeded from it.
    val config by vm.config.collectAsStateWithLifecycle()
    // Gates both the warning card and the turn-on button; without it the switch cannot be armed
    // even with a valid draft.
    val adminActive = vm.isAdminActive

    // Anfangsentwurf, berechnet aus der gespeicherten Einstellung.
    val initial = remember { vm.initialDraft(config) }
    // Draft unit and text come from the pair computed once at first composition; remember has no
    // key, so later emissions of config do not overwrite what the user is typing.
    var unit by remember { mutableStateOf(initial.first) }
    // Kept as a String rather than a number so that empty or partial input can be shown and
    // flagged instead of being rejected.
    var valueText by remember { mutableStateOf(initial.second.toString()) }
    // Set by both the turn-on and the update button; cleared by confirm, cancel or dismissal.
    var showConfirm by remember { mutableStateOf(false) }

    // Recomputed on every recomposition; toLongOrNull yields null for text such as "" or "12a",
    // and a null draftMillis is what the whole screen treats as invalid input.
    val draftMillis = vm.intervalMillis(unit, valueText.toLongOrNull())

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.deadman_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = null) }
                },
            )
        }
    ) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Shown whenever the admin check fails, in addition to the turn-on button being
            // disabled.
            if (!adminActive) AdminRequiredCard()

            // Changing the unit replaces the typed text with vm.valueFor(newUnit, config) instead
            // of keeping the old digits, so the old number is never reread in the new unit.
            IntervalCard(
                unit = unit,
                valueText = valueText,
                draftMillis = draftMillis,
                onUnitChange = { newUnit ->
                    unit = newUnit
                    valueText = vm.valueFor(newUnit, config).toString()
                },
                onValueChange = { valueText = it },
            )

            // intervalChanged compares the draft with the stored intervalMs; a draft equal to the
            // saved interval leaves the update button disabled even though it is valid.
            ActionCard(
                enabled = config.enabled,
                canActivate = adminActive && draftMillis != null,
                intervalChanged = draftMillis != null && draftMillis != config.intervalMs,
                onActivate = { showConfirm = true },
                onDeactivate = { vm.deactivate() },
            )

            // Reflects the stored config, not the draft, so editing the interval changes nothing
            // here until the dialog is confirmed.
            StatusCard(config.enabled, config.lastUnlockMs, config.deadlineMs, config.remainingMs())
            RulesCard()
        }
    }

    // Also requires a non-null draft, so an invalid draft hides the dialog even while showConfirm
    // is still true; inside, draftMillis is smart-cast to Long.
    if (showConfirm && draftMillis != null) {
        // Deadline is now plus the draft; a 48-hour draft shown at 10:00 on a Monday gives 10:00
        // on Wednesday, measured from when the dialog is composed, not from confirmation.
        val finalDate = formatDateTime(System.currentTimeMillis() + draftMillis)
        // Confirm passes the same draftMillis the dialog text was built from and then closes the
        // dialog; cancel and outside dismissal only close it.
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    vm.activate(draftMillis)
                    showConfirm = false
                }) { Text("Sim, armar") }
            },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("Cancelar") } },
            title = { Text("Armar o Dead Man's Switch?") },
            text = { Text(stringResource(R.string.deadman_confirm_body, finalDate)) },
        )
    }
}

/**
 * Static notice with no actions; the caller decides when it appears.
 */
@Composable
private fun AdminRequiredCard() {
    Card {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.deadman_admin_required_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.deadman_admin_required_body), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Stateless: the caller owns unit and text and receives every change through the two callbacks;
 * draftMillis only drives the error state and the preview line.
 */
@Composable
private fun IntervalCard(
    unit: IntervalUnit,
    valueText: String,
    draftMillis: Long?,
    onUnitChange: (IntervalUnit) -> Unit,
    onValueChange: (String) -> Unit,
) {
    Card {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.deadman_interval_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.deadman_interval_desc), style = MaterialTheme.typography.bodySmall)

            // The when on the label covers only HOURS and DAYS with no else branch, so these two
            // chips offer every unit and exactly one is selected.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                FilterChip(selected = unit == IntervalUnit.HOURS, onClick = { onUnitChange(IntervalUnit.HOURS) }, label = { Text(stringResource(R.string.deadman_unit_hours)) })
                FilterChip(selected = unit == IntervalUnit.DAYS, onClick = { onUnitChange(IntervalUnit.DAYS) }, label = { Text(stringResource(R.string.deadman_unit_days)) })
            }

            OutlinedTextField(
                value = valueText,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(
                        when (unit) {
                            IntervalUnit.HOURS -> stringResource(R.string.deadman_interval_label_hours)
                            IntervalUnit.DAYS -> stringResource(R.string.deadman_interval_label_days)
                        },
                    )
                },
                isError = draftMillis == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )

            // Error text and preview never appear together; the preview uses the current time at
            // composition, so it shows the deadline as if armed right now.
            if (draftMillis == null) {
                Text(stringResource(R.string.deadman_invalid), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            } else {
                val dl = formatDateTime(System.currentTimeMillis() + draftMillis)
                Text(stringResource(R.string.deadman_preview, dl), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * When off, there is a single turn-on button that needs admin rights plus a valid draft. When on,
 * update needs the same plus a changed interval. Both go through onActivate to the same
 * confirmation dialog, while turn-off has no condition.
 */
@Composable
private fun ActionCard(
    enabled: Boolean,
    canActivate: Boolean,
    intervalChanged: Boolean,
    onActivate: () -> Unit,
    onDeactivate: () -> Unit,
) {
    Card {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.deadman_master_desc), style = MaterialTheme.typography.bodySmall)
            if (!enabled) {
                Button(onClick = onActivate, modifier = Modifier.fillMaxWidth(), enabled = canActivate) {
                    Text(stringResource(R.string.deadman_master_turn_on))
                }
            } else {
                OutlinedButton(onClick = onActivate, modifier = Modifier.fillMaxWidth(), enabled = canActivate && intervalChanged) {
                    Text(stringResource(R.string.deadman_master_update))
                }
                // No enabled guard and no dialog: deactivation goes straight to the caller's
                // callback.
                OutlinedButton(onClick = onDeactivate, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.deadman_master_turn_off))
                }
            }
        }
    }
}

/**
 * lastUnlockMs and deadlineMs are formatted only while enabled; when disabled they are ignored.
 */
@Composable
private fun StatusCard(enabled: Boolean, lastUnlockMs: Long, deadlineMs: Long, remainingMs: Long) {
    Card {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.deadman_status_title), style = MaterialTheme.typography.titleMedium)
            if (!enabled) {
                Text(stringResource(R.string.deadman_status_disabled), style = MaterialTheme.typography.bodySmall)
            } else {
                Text(stringResource(R.string.deadman_status_last_unlock, formatDateTime(lastUnlockMs)), style = MaterialTheme.typography.bodySmall)
                Text(stringResource(R.string.deadman_status_deadline, formatDateTime(deadlineMs)), style = MaterialTheme.typography.bodySmall)
                // Zero or negative remaining time shows the expired text instead of a duration; a
                // deadline one second past gives -1000, which counts as expired.
                val rem = if (remainingMs <= 0L) stringResource(R.string.deadman_status_expired)
                else stringResource(R.string.deadman_status_remaining, formatDuration(remainingMs))
                Text(rem, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Static text only; the stop and reboot rules come entirely from string resources.
 */
@Composable
private fun RulesCard() {
    Card {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.deadman_rules_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.deadman_rules_stop), style = MaterialTheme.typography.bodySmall)
            Text(stringResource(R.string.deadman_rules_reboot), style = MaterialTheme.typography.bodySmall)
        }
    }
}
