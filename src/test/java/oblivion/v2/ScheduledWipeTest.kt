/*
 * Tests the scheduled wipe screen and its alarm: refused inputs, planning from the text field,
 * cancelling, and the alarm's own check of the planned time. format writes a time in the screen's
 * input pattern, so a planned time can be compared with the text it came from at minute precision.
 */
package oblivion.v2

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import oblivion.v2.feature.scheduled.ScheduledWipeViewModel
import oblivion.v2.ui.format.formatDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScheduledWipeTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val store get() = rule.activity.scheduledStore
    private val field get() = rule.onNode(hasSetTextAction())

    /**
     * Uses the same pattern and locale as the screen's parser.
     */
    private fun format(ms: Long) = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(Date(ms))

    private fun openScheduled() {
        setAdmin(true)
        rule.open("Geplante Löschung")
    }

    @Test
    fun plansRefusesAndCancels() {
        openScheduled()
        // One valid but past time and one with day, month and hour out of range; both must give
        // the same message.
        for (refused in listOf(format(hoursAgo(1)), "32.13.2026 25:00")) {
            field.performTextReplacement(refused)
            rule.onNodeWithText("Ungültiger oder vergangener Zeitpunkt").assertExists()
            rule.button("Löschung planen").assertIsNotEnabled()
        }
        val text = format(hoursAgo(-1))
        field.performTextReplacement(text)
        rule.button("Löschung planen").performClick()
        val at = store.config.value.wipeAtMs
        // The stored time is the parsed text, so it formats back to exactly that text.
        assertEquals(text, format(at))
        assertEquals(at, alarms.scheduledAlarms.single().triggerAtMs)
        rule.onNodeWithText("Geplant für ${formatDateTime(at)}").assertExists()

        rule.button("Plan aufheben").performClick()
        assertFalse(store.config.value.isPlanned)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun theAlarmAtThePlannedTimeWipesAndClearsThePlan() {
        openScheduled()
        val at = hoursAgo(-1)
        // Planned directly through the view model, one hour ahead.
        assertTrue(ViewModelProvider(rule.activity)[ScheduledWipeViewModel::class.java].plan(at))
        fireNextAlarm()
        // This alarm fires while the stored time is still ahead, so nothing is wiped.
        assertEquals(0, wipes)
        // Moving the stored time to now makes the next alarm wipe and then clear the plan.
        storedPrefs("oblivion_v2_scheduled_dp_prefs").edit().putLong("scheduled.wipe_at_ms", hoursAgo(0)).commit()
        fireNextAlarm()
        assertEquals(1, wipes)
        assertFalse(store.load().isPlanned)

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.open("Debug")
        // The debug screen no longer lists the cleared plan.
        rule.onNodeWithText("Geplant für ${formatDateTime(at)}").assertDoesNotExist()
    }
}
