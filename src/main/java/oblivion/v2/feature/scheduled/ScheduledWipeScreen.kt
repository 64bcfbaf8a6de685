/*
 * Lets the user type a wipe time as text, shows whether a wipe is planned, and plans or cancels it
 * through ScheduledWipeViewModel. parseTime runs on every recomposition. A parsed time in the past
 * counts as no time, and that single null drives the error outline, the error line and the
 * disabled plan button together. The plan button also needs an active device admin. After a
 * successful plan the field is emptied, and the planned state shown always comes from the config
 * flow.
 */
package oblivion.v2.feature.scheduled

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import oblivion.v2.R
import oblivion.v2.feature.guard.BackNavigationIcon
import oblivion.v2.ui.format.formatDateTime

/** Eingabeform des Zeitpunkts, zum Beispiel "24.12.2026 18:30". */
private const val TIME_PATTERN = "dd.MM.yyyy HH:mm"

@Composable
fun ScheduledWipeScreen(onBack: () -> Unit, vm: ScheduledWipeViewModel = hiltViewModel()) {
    val config by vm.config.collectAsStateWithLifecycle()
    // Read as a plain property, not a flow, so a change shows only when the screen recomposes.
    val adminActive = vm.isAdminActive
    // remember keeps the text only while this composable stays in composition, so leaving the
    // screen drops unsaved input.
    var timeText by remember { mutableStateOf("") }
    // A past time is refused like a malformed one.
    val wipeAtMs = parseTime(timeText)?.takeIf { it > System.currentTimeMillis() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.scheduled_title)) },
                navigationIcon = { BackNavigationIcon(onBack = onBack) },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (!adminActive) {
                Text(stringResource(R.string.scheduled_admin_required), color = MaterialTheme.colorScheme.error)
            }
            // The status line follows the stored config, not the text field.
            Text(
                if (config.isPlanned) stringResource(R.string.debug_status_scheduled_on, formatDateTime(config.wipeAtMs))
                else stringResource(R.string.scheduled_not_planned),
                style = MaterialTheme.typography.titleMedium,
            )
            OutlinedTextField(
                value = timeText,
                onValueChange = { timeText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.scheduled_time_label)) },
                isError = timeText.isNotEmpty() && wipeAtMs == null,
                singleLine = true,
            )
            if (timeText.isNotEmpty() && wipeAtMs == null) {
                Text(stringResource(R.string.scheduled_invalid), color = MaterialTheme.colorScheme.error)
            }
            Button(
                onClick = { if (wipeAtMs != null && vm.plan(wipeAtMs)) timeText = "" },
                modifier = Modifier.fillMaxWidth(),
                enabled = adminActive && wipeAtMs != null,
            ) { Text(stringResource(R.string.scheduled_plan)) }
            // Enabled only while a plan exists; cancelling has no confirmation step.
            OutlinedButton(onClick = vm::cancel, modifier = Modifier.fillMaxWidth(), enabled = config.isPlanned) {
                Text(stringResource(R.string.scheduled_cancel))
            }
        }
    }
}

/** Strict parse of [TIME_PATTERN]: the whole text must match, no rollover of days or hours. */
private fun parseTime(text: String): Long? {
    // With a ParsePosition, parse returns null on failure instead of throwing, and it records how
    // far it read.
    val pos = ParsePosition(0)
    // Because parsing is not lenient, "32.13.2026 25:00" fails instead of rolling over into a
    // later date. Locale.GERMANY keeps the format the same whatever the device language.
    val date = SimpleDateFormat(TIME_PATTERN, Locale.GERMANY).apply { isLenient = false }.parse(text.trim(), pos)
    // Text after a valid time, such as "24.12.2026 18:30x", leaves pos.index short of the trimmed
    // length, so the result is null.
    return date?.time?.takeIf { pos.index == text.trim().length }
}
