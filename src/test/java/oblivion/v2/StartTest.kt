/*
 * Checks the home screen. Every entry opens its screen and back returns home, the device-admin
 * button sends the system request for AdminReceiver, and the language buttons recreate the
 * activity in that language. One test writes a screenshot and prints every text. Native graphics
 * mode lets Robolectric draw real pixels for the screenshot.
 */
package oblivion.v2

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import oblivion.v2.core.admin.AdminReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeOpensEachScreenAndBackReturns() {
        rule.onNodeWithText("Security").assertIsDisplayed()
        // Each pair is a home button and a text that only its screen shows.
        listOf(
            "Wächter" to "Wächter aktiv",
            "Inaktivitäts-Löschung" to "Intervall",
            "Geplante Löschung" to "Löschung planen",
            "Debug" to "Legende",
        ).forEach { (button, marker) ->
            rule.open(button)
            rule.onNodeWithText(marker).assertExists()
            // System back must leave the screen; the language label shows that home is displayed
            // again.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText("Sprache").assertIsDisplayed()
        }
        rule.button("Geräteadmin aktivieren").performClick()
        // Robolectric records the started intent instead of opening the system request.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.action)
        assertEquals(
            ComponentName(app, AdminReceiver::class.java),
            intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java),
        )
    }

    @Test
    fun languageChoiceRecreatesInThatLanguage() {
        rule.button("English").performClick()
        // After recreation the home label reads Language.
        rule.onNodeWithText("Language").assertIsDisplayed()
        rule.button("Scheduled wipe").assertExists()
        rule.button("Français").performClick()
        rule.onNodeWithText("Langue").assertIsDisplayed()
    }

    /** The README's start command: prints the home screen's texts and writes its screenshot. */
    @Test
    fun printHomeScreen() {
        rule.onNodeWithText("Security").assertIsDisplayed()
        rule.runOnIdle {
            // The whole window, decor included, is drawn into an ARGB bitmap.
            val root = rule.activity.window.decorView.rootView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            // The directory comes from the screenshots.dir system property, with
            // target/screenshots as the default.
            val out = File(System.getProperty("screenshots.dir", "target/screenshots"), "home.png")
            out.parentFile!!.mkdirs()
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            assertTrue(out.length() > 0)
        }
        // An empty substring matches every node that has text. The unmerged tree keeps each Text
        // node separate instead of merging it into its parent.
        rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes().forEach {
            println(it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString(" "))
        }
    }
}
