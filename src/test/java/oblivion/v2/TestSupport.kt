/*
 * Test helpers for Robolectric and Compose tests: they reach the application's device policy and
 * alarm shadows, and they drive the UI. A typical test sets admin state, backdates stored times
 * with hoursAgo and storedPrefs, then fires alarms and checks wipes.
 */
package oblivion.v2

import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import oblivion.v2.core.admin.AdminReceiver
import org.robolectric.Shadows.shadowOf

/** Shared setup for the Robolectric tests: the real App, its admin, alarms and log. */
val app: App get() = ApplicationProvider.getApplicationContext()

val dpm: DevicePolicyManager get() = app.getSystemService(DevicePolicyManager::class.java)!!

val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

fun setAdmin(active: Boolean) {
    val admin = ComponentName(app, AdminReceiver::class.java)
    // Activation goes through the shadow, because a real device would need user consent;
    // deactivation uses the real call.
    if (active) shadowOf(dpm).setActiveAdmin(admin) else dpm.removeActiveAdmin(admin)
}

val wipes: Long get() = shadowOf(dpm).wipeCalledTimes

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The stores' device-protected preferences, to move a stored time into the past. */
fun storedPrefs(name: String) = app.createDeviceProtectedStorageContext().getSharedPreferences(name, 0)

/**
 * For example, hoursAgo(2) is the current epoch milliseconds minus 7,200,000.
 */
fun hoursAgo(hours: Long) = System.currentTimeMillis() - Duration.ofHours(hours).toMillis()

/** Fires the next alarm the way the system does: its PendingIntent reaches the receiver. */
fun fireNextAlarm() {
    // first() throws NoSuchElementException when no alarm is scheduled; idle() then runs the
    // receiver's posted work.
    alarms.fireAlarm(alarms.scheduledAlarms.first())
    idle()
}

typealias MainRule = AndroidComposeTestRule<*, MainActivity>

/**
 * Requiring a click action skips plain labels that share the text.
 */
fun MainRule.button(text: String): SemanticsNodeInteraction = onNode(hasText(text) and hasClickAction())

fun MainRule.open(screen: String) {
    button(screen).performClick()
    waitForIdle()
}
