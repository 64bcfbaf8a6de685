/*
 * Drives the inactivity wipe through the real activity under Robolectric. It covers arming,
 * changing and switching off from the screen, refused inputs, re-arming after boot, the alarm's
 * deadline check, and the view model's interval conversions. Each arming step goes through a
 * confirmation dialog, handled by confirm. The stored config from the activity's deadmanStore is
 * checked against the scheduled alarms, so store and alarm are verified together.
 */
package oblivion.v2

import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import oblivion.v2.core.deadman.DeadmanConfig
import oblivion.v2.feature.deadman.DeadmanViewModel
import oblivion.v2.feature.deadman.IntervalUnit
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
class DeadmanTest {
    /**
     * The rule launches MainActivity before each test. store and field are getters, so they read
     * from the current activity and screen each time.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val store get() = rule.activity.deadmanStore
    /**
     * The screen has one text field, found by its ability to take text input.
     */
    private val field get() = rule.onNode(hasSetTextAction())

    private fun openDeadman() {
        setAdmin(true)
        rule.open("Inaktivitäts-Löschung")
    }

    /**
     * Clicks the action, then the dialog's confirm button, then waits so the store write has
     * finished before the assertions run.
     */
    private fun confirm(button: String) {
        rule.button(button).performClick()
        rule.onNodeWithText("Sim, armar").performClick()
        rule.waitForIdle()
    }

    @Test
    fun armChangeAndDisarm() {
        openDeadman()
        // "2" in the default unit, days, as initialDraft in intervalRules shows.
        field.performTextReplacement("2")
        confirm("Scharf schalten")
        val config = store.config.value
        assertTrue(config.enabled)
        // 2 days × 24 h × 3,600,000 ms = 172,800,000 ms.
        assertEquals(172_800_000L, config.intervalMs)
        assertEquals(config.deadlineMs, alarms.scheduledAlarms.single().triggerAtMs)
        rule.onNodeWithText("Frist: ${formatDateTime(config.deadlineMs)}").assertExists()

        // Switching the unit converts the draft: 2 days show as 48 hours.
        rule.button("Stunden").performClick()
        field.assert(hasText("48"))
        field.performTextReplacement("12")
        confirm("Intervall ändern")
        assertEquals(12 * 3_600_000L, store.config.value.intervalMs)

        // Switching off needs no confirmation, and it must remove the alarm as well as clear the
        // flag.
        rule.button("Ausschalten").performClick()
        assertFalse(store.config.value.enabled)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun refusedInputAndMissingAdminBlockArming() {
        openDeadman()
        // "0" and "366" fall outside 1 hour to 365 days, and an empty field has no value. All
        // three give the same message and a disabled button.
        for (text in listOf("0", "", "366")) {
            field.performTextReplacement(text)
            rule.onNodeWithText("Ungültig: 1 Stunde bis 365 Tage.").assertExists()
            rule.button("Scharf schalten").assertIsNotEnabled()
        }
        // Even with a valid value, a missing device admin alone still blocks arming.
        setAdmin(false)
        field.performTextReplacement("2")
        rule.onNodeWithText("Geräteadmin fehlt").assertExists()
        rule.button("Scharf schalten").assertIsNotEnabled()
    }

    @Test
    fun bootRearmsAndTheAlarmWipesOnlyAfterTheDeadline() {
        setAdmin(true)
        // Activated directly on the store, so only the boot broadcast can have scheduled the alarm
        // checked below.
        store.activate(DeadmanConfig.MIN_INTERVAL_MS)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(store.load().deadlineMs, alarms.scheduledAlarms.single().triggerAtMs)

        // This alarm fires before the deadline has really passed, so it must not wipe and must
        // leave one alarm in place.
        fireNextAlarm()
        assertEquals(0, wipes)
        assertEquals(1, alarms.scheduledAlarms.size)
        // Moving the last unlock two hours back puts it past the one-hour minimum interval, so the
        // next alarm wipes.
        storedPrefs("oblivion_v2_deadman_dp_prefs").edit().putLong("deadman.last_unlock_ms", hoursAgo(2)).commit()
        fireNextAlarm()
        assertEquals(1, wipes)
    }

    @Test
    fun intervalRules() {
        openDeadman()
        val vm = ViewModelProvider(rule.activity)[DeadmanViewModel::class.java]
        // 1 hour is the minimum and 365 days the maximum, matching the refused "0" and "366"
        // above.
        assertEquals(DeadmanConfig.MIN_INTERVAL_MS, vm.intervalMillis(IntervalUnit.HOURS, 1))
        assertEquals(DeadmanConfig.MAX_INTERVAL_MS, vm.intervalMillis(IntervalUnit.DAYS, 365))
        val hours36 = DeadmanConfig(intervalMs = 36 * 3_600_000L)
        // The default config opens as 2 days. 36 hours is not a whole number of days, so that
        // config opens in hours.
        assertEquals(IntervalUnit.DAYS to 2L, vm.initialDraft(DeadmanConfig()))
        assertEquals(IntervalUnit.HOURS to 36L, vm.initialDraft(hours36))
        // 36 hours expressed in days rounds down to 1.
        assertEquals(1L, vm.valueFor(IntervalUnit.DAYS, hours36))
    }
}
