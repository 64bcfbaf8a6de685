/*
 * Checks the debug screen: the test-mode switch, the log view with refresh and clear, status rows
 * that mirror the guard, inactivity and scheduled stores, and the unit choice of formatDuration.
 * State is written straight into the activity's stores before the screen opens, so the rows are
 * shown to follow the stores and not the other screens.
 */
package oblivion.v2

import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import oblivion.v2.core.debug.DebugMode
import oblivion.v2.core.guard.SecretConfig
import oblivion.v2.core.log.OLog
import oblivion.v2.ui.format.formatDateTime
import oblivion.v2.ui.format.formatDuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DebugTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun testModeSnapshotLogRefreshAndClear() {
        rule.open("Debug")
        // The only toggleable node on this screen is the test-mode switch.
        rule.onNode(isToggleable()).performClick()
        assertTrue(DebugMode.isDryRun(app))
        assertTrue(OLog.readFile().contains("Testmodus: an"))
        rule.onNodeWithText("An").assertExists()

        // In test mode wipeNow only writes a log entry, so the wipe count below stays zero.
        rule.activity.wipeGateway.wipeNow("Test")
        rule.button("Aktualisieren").performClick()
        // Log entries are the text nodes that contain a line break.
        val entries = rule.onAllNodes(hasText("\n", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        assertTrue(entries.first().contains("TESTMODUS"))
        assertEquals(0, wipes)

        rule.button("Leeren").performClick()
        rule.onNodeWithText("Protokoll ist leer.").assertExists()
    }

    @Test
    fun stateRowsFollowTheStores() {
        val at = hoursAgo(-3)
        with(rule.activity) {
            // A configured PIN together with the master switch makes the guard row show PIN.
            guardStore.saveSecret(false, SecretConfig(enabled = true, hash = "h", salt = "s", length = 4))
            guardStore.setMasterEnabled(true)
            deadmanStore.activate(3_600_000L)
            // A time three hours ahead, so the plan is still in the future when the screen reads
            // it.
            scheduledStore.plan(at)
        }
        rule.open("Debug")
        rule.onNodeWithText("PIN").assertExists()
        rule.onNodeWithText("Frist ${formatDateTime(rule.activity.deadmanStore.load().deadlineMs)}").assertExists()
        rule.onNodeWithText("Geplant für ${formatDateTime(at)}").assertExists()
    }

    @Test
    fun formatDurationPicksTheLargestUnit() {
        rule.runOnUiThread {
            rule.activity.setContent {
                // 90,000,000 ms is 25 h, shown as 1 day 1 hour 0 minutes. 3,660,000 ms is 61
                // minutes, shown in the short form 1h 1m. 59,000 ms is under a minute and shows
                // 0m.
                Text("${formatDuration(90_000_000L)} | ${formatDuration(3_660_000L)} | ${formatDuration(59_000L)}")
            }
        }
        rule.onNodeWithText("1 T. 1 Std. 0 Min. | 1h 1m | 0m").assertExists()
    }
}
