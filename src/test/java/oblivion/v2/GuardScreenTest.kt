/*
 * Covers the guard screen and its view model. It saves and clears a PIN through the UI, calls the
 * save rules and switches directly on the view model, and checks that the accessibility and
 * show-password state follows the system settings. Results are checked in the activity's
 * guardStore, which holds hashes, salt and length. The stored preferences and the log are searched
 * for the plain codes.
 */
package oblivion.v2

import android.content.ComponentName
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import oblivion.v2.core.guard.GuardAccessibilityService
import oblivion.v2.core.guard.SecretHash
import oblivion.v2.core.log.OLog
import oblivion.v2.feature.guard.GuardViewModel
import oblivion.v2.feature.guard.GuardViewModel.SaveResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class GuardScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val store get() = rule.activity.guardStore

    /**
     * Opens the screen first so the activity-scoped view model exists, then fetches that same
     * instance.
     */
    private fun openGuard(): GuardViewModel {
        rule.open("Wächter")
        return ViewModelProvider(rule.activity)[GuardViewModel::class.java]
    }

    @Test
    fun savesAndClearsThePinOnTheScreen() {
        openGuard()
        val fields = rule.onAllNodes(hasSetTextAction())
        // The first field takes the duress PIN and the second the real PIN, as the stored hash of
        // 2580 confirms.
        fields[0].performTextInput("2580")
        fields[1].performTextInput("1111")
        // Index 0 picks the PIN section's save button; the password section has its own.
        rule.onAllNodes(hasText("Speichern") and hasClickAction())[0].performClick()
        rule.onNodeWithText("Gespeichert und eingeschaltet").assertExists()
        val pin = store.config.value.pin
        assertTrue(pin.active)
        assertEquals(4, pin.length)
        // Hashing the code again with the stored salt must give the stored hash.
        assertEquals(SecretHash.hash("2580", pin.salt), pin.hash)

        rule.onNodeWithText("Löschen").performClick()
        rule.onNodeWithText("Gelöscht").assertExists()
        // After clearing, configured is false, not just enabled.
        assertFalse(store.config.value.pin.configured)
    }

    @Test
    fun saveRulesAndSwitches() {
        val vm = openGuard()
        // Three digits is too short, and the length check comes before the real-code check.
        assertEquals(SaveResult.TOO_SHORT, vm.savePin("258", "1111"))
        assertEquals(SaveResult.REAL_SECRET_MISSING, vm.savePin("2580", ""))
        // 12580 ends with 2580, so typing the real PIN would end in the duress PIN.
        assertEquals(SaveResult.ENDS_REAL_SECRET, vm.savePin("2580", "12580"))
        // A PIN only conflicts at the end; a password also with its prefix and a character after it.
        assertEquals(SaveResult.SAVED, vm.savePin("2580", "25801"))
        // awxyQb contains the prefix wxy followed by a character, the same pattern the password
        // detector fires on.
        assertEquals(SaveResult.ENDS_REAL_SECRET, vm.savePassword("wxyz", "awxyQb"))
        // qqwxy ends with wxy but has no character after it, so the password is saved.
        assertEquals(SaveResult.SAVED, vm.savePassword("wxyz", "qqwxy"))
        val password = store.config.value.password
        assertEquals(SecretHash.hash("wxyz", password.salt), password.hash)
        // The prefix hash covers the password without its last character, with the same salt.
        assertEquals(SecretHash.hash("wxy", password.salt), password.prefixHash)
        val prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("oblivion_v2_guard_dp_prefs", 0)
        val stored = prefs.all.values.joinToString() + OLog.readFile()
        // Neither the duress password nor the real password may appear in the stored values or the
        // log.
        assertFalse(stored.contains("wxyz") || stored.contains("qqwxy"))

        vm.setMasterEnabled(true)
        // Switching the PIN off leaves the master switch on and the password active.
        vm.setPinEnabled(false)
        with(store.config.value) {
            assertTrue(masterEnabled)
            assertFalse(pin.enabled)
            assertTrue(password.active)
        }
        assertEquals(SaveResult.CLEARED, vm.savePin("", ""))
        // A cleared PIN cannot be switched back on; enabled stays false.
        vm.setPinEnabled(true)
        assertFalse(store.config.value.pin.enabled)
    }

    @Test
    fun runtimeStateFollowsTheSystemSettings() {
        val vm = openGuard()
        rule.onNodeWithText("Bedienungshilfe ist aus: der Wächter sieht nichts").assertExists()
        val service = ComponentName(app, GuardAccessibilityService::class.java).flattenToString()
        // Registers the service as the enabled accessibility service and turns show-password off.
        // The view model sees neither change until refreshRuntimeState.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, service)
        Settings.System.putInt(app.contentResolver, Settings.System.TEXT_SHOW_PASSWORD, 0)
        vm.refreshRuntimeState()
        assertTrue(vm.accessibilityEnabled.value)
        assertFalse(vm.showPasswordOk.value)
        rule.onNodeWithText("Bedienungshilfe ist an").assertExists()
    }
}
