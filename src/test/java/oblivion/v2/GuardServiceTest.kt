/*
 * Feeds synthetic lock-screen accessibility events into a real GuardAccessibilityService and
 * counts wipes. setUp saves duress PIN 2580 and password wxyz through a GuardViewModel built on
 * the service's own store, switches the guard on, grants admin and locks the device. The helpers
 * turn digit strings and typed text into click and text-change events from com.android.systemui.
 * The tests cover PIN suffix matching, the password prefix rule, the conditions that block a wipe,
 * screen-off and unlock handling, and the failed-attempts limit at app start.
 */
package oblivion.v2

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import oblivion.v2.core.admin.AdminReceiver
import oblivion.v2.core.debug.DebugMode
import oblivion.v2.core.guard.GuardAccessibilityService
import oblivion.v2.core.log.OLog
import oblivion.v2.core.system.SystemCheckHelper
import oblivion.v2.feature.guard.GuardViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class GuardServiceTest {
    private lateinit var service: GuardAccessibilityService

    @Before
    fun setUp() {
        service = Robolectric.buildService(GuardAccessibilityService::class.java).create().get()
        // Built by hand on the service's store so the saved codes reach the running service.
        GuardViewModel(app, service.store, SystemCheckHelper(app)).apply {
            savePin("2580", "1111")
            savePassword("wxyz", "1111")
            setMasterEnabled(true)
        }
        setAdmin(true)
        lock(true)
    }

    private fun lock(locked: Boolean) {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(locked)
        idle()
    }

    private fun send(type: Int, fill: AccessibilityEvent.() -> Unit) =
        service.onAccessibilityEvent(AccessibilityEvent(type).apply { packageName = "com.android.systemui"; fill() })

    private fun keys(keys: List<String>) = keys.forEach { key -> send(AccessibilityEvent.TYPE_VIEW_CLICKED) { contentDescription = key } }

    /**
     * Each digit becomes a click with that digit as content description, followed by Enter.
     */
    private fun pin(digits: String) = keys(digits.map { "$it" } + "Enter")

    /** Typed with "show passwords": the newest character is readable, the others are masked. */
    private fun password(text: String, from: Int = 0) = text.forEachIndexed { i, c ->
        send(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
            // For "wxy" the events carry "w", "•x" and "••y", with fromIndex 0, 1 and 2.
            this.text.add("•".repeat(from + i) + c)
            fromIndex = from + i
            addedCount = 1
            removedCount = 0
        }
    }

    @Test
    fun duressPinWipesAndARealPinThatOnlyContainsItDoesNot() {
        // 125803 contains 2580 in the middle but does not end with it, so there is no wipe.
        pin("125803")
        assertEquals(0, wipes)
        // After Delete the buffer is 92; then 5, 8, 0 make 92580, which ends with 2580 and wipes.
        keys(listOf("9", "2", "5", "Delete", "5", "8", "0", "Enter"))
        assertEquals(1, wipes)
    }

    @Test
    fun duressPasswordAndItsPrefixWithAnyCharacterWipe() {
        password("wxy")
        assertEquals(0, wipes)
        // Q typed as the fourth character after the prefix wxy matches the prefix rule and wipes.
        password("Q", from = 3)
        assertEquals(1, wipes)
        password("wxyz")
        assertEquals(2, wipes)
    }

    @Test
    fun unlockedDryRunAndNoAdminDoNotWipe() {
        lock(false)
        // Input while the device is unlocked is ignored.
        pin("2580")
        lock(true)
        DebugMode.setDryRun(app, true)
        // In dry run the match is logged as TESTMODUS and not carried out.
        pin("2580")
        assertTrue(OLog.readFile().contains("TESTMODUS"))
        DebugMode.setDryRun(app, false)
        setAdmin(false)
        // Without admin the match is logged as NICHT AUSGEFÜHRT and not carried out.
        pin("2580")
        assertTrue(OLog.readFile().contains("NICHT AUSGEFÜHRT"))
        assertEquals(0, wipes)
    }

    @Test
    fun screenOffClearsInputAndUnlockRestartsTheCountdown() {
        keys(listOf("2", "5"))
        // Screen off drops the typed 25, so the later 80 plus Enter is only 80.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        pin("80")
        assertEquals(0, wipes)

        val deadman = service.deadmanConfigStore
        deadman.activate(Duration.ofDays(1).toMillis())
        // With the last unlock five hours back, the old deadline would be 19 hours away. The
        // unlock broadcast must reset it to a full day from now.
        storedPrefs("oblivion_v2_deadman_dp_prefs").edit().putLong("deadman.last_unlock_ms", hoursAgo(5)).commit()
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idle()
        val deadline = deadman.config.value.deadlineMs
        // The one-second allowance covers the time between the broadcast and hoursAgo(0).
        assertTrue(deadline >= hoursAgo(0) + Duration.ofDays(1).toMillis() - 1000)
        assertEquals(deadline, alarms.scheduledAlarms.single().triggerAtMs)
    }

    @Test
    fun appStartRemovesAnOldFailedAttemptsLimit() {
        val admin = ComponentName(app, AdminReceiver::class.java)
        dpm.setMaximumFailedPasswordsForWipe(admin, 5)
        // Calling onCreate again runs the app-start step, which must reset the limit to 0.
        app.onCreate()
        assertEquals(0, dpm.getMaximumFailedPasswordsForWipe(admin))
    }
}
