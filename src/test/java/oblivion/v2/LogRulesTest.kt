/*
 * Unit checks for the log file, text formatting, the duress conflict rule and the stored language.
 * OLog writes columns separated by " | " and trims its file when it grows too large. LogText
 * formats durations and distances to a time. DuressCodeRules decides whether a duress code clashes
 * with the real code. LocaleHelper reads the UI language from preferences.
 */
package oblivion.v2

import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import oblivion.v2.core.guard.DuressCodeRules
import oblivion.v2.core.locale.LocaleHelper
import oblivion.v2.core.log.Feature
import oblivion.v2.core.log.LogText
import oblivion.v2.core.log.OLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LogRulesTest {

    @Test
    fun oLogColumnsAndTrimming() {
        OLog.event(Feature.WIPE, "x")
        val columns = OLog.readFile().trimEnd().lines().last().split(" | ")
        // The first column is dropped; the feature label is padded to 21 characters and the event
        // type to 12.
        assertEquals(listOf("Löschung".padEnd(21), "EREIGNIS".padEnd(12), "x"), columns.drop(1))

        val file = File(app.createDeviceProtectedStorageContext().filesDir, "oblivion-debug.log")
        // 60,000 short lines push the file well past the size bound before the next event is
        // written.
        file.writeText((1..60_000).joinToString("\n", postfix = "\n") { "line $it" })
        OLog.event(Feature.APP, "after")
        val text = file.readText()
        assertTrue(text.length < 262_144 + 100)
        // Trimming keeps whole lines from the end: the text still starts at a line, the last old
        // line survives, and the new entry comes last.
        assertTrue(text.startsWith("line ") && text.contains("line 60000\n") && text.trimEnd().endsWith("after"))
    }

    @Test
    fun logTextDurationsAndDistances() {
        // 93,780,000 ms is 26 h 3 min, shown as 1 day 2 hours 3 minutes.
        assertEquals("1 Tg. 2 Std. 3 Min.", LogText.duration(93_780_000))
        assertEquals("1 Std. 0 Min.", LogText.duration(3_600_000))
        // Under an hour, seconds are shown: 2,730,000 ms is 45 min 30 s.
        assertEquals("45 Min. 30 Sek.", LogText.duration(2_730_000))
        assertEquals("12 Sek.", LogText.duration(12_000))
        val now = 1_000_000_000L
        // A distance of zero still counts as ahead.
        assertTrue(LogText.timeWithDistance(now, now).endsWith("(in 0 Sek.)"))
        assertTrue(LogText.timeWithDistance(now - 3_600_000, now).endsWith("(schon seit 1 Std. 0 Min. abgelaufen)"))
    }

    @Test
    fun duressCodeRules() {
        assertTrue(DuressCodeRules.conflictsWithRealSecret(false, "2580", "12580"))
        assertFalse(DuressCodeRules.conflictsWithRealSecret(false, "2580", "25801"))
        assertTrue(DuressCodeRules.conflictsWithRealSecret(true, "abcd", "xabcy"))
        // xxabc ends with the prefix abc, but nothing follows it.
        assertFalse(DuressCodeRules.conflictsWithRealSecret(true, "abcd", "xxabc"))
        // aaaa is the prefix aaa followed by another character, so it conflicts.
        assertTrue(DuressCodeRules.conflictsWithRealSecret(true, "aaab", "aaaa"))
        // An empty code on either side does not conflict.
        assertFalse(DuressCodeRules.conflictsWithRealSecret(true, "", "abc"))
        assertFalse(DuressCodeRules.conflictsWithRealSecret(true, "abcd", ""))
    }

    @Test
    fun unknownStoredLanguageFallsBackToGerman() {
        val prefs = app.getSharedPreferences("oblivion_v2_ui_prefs", Context.MODE_PRIVATE)
        // An unknown code falls back to German, while a supported one such as fr is kept.
        prefs.edit().putString("ui.language", "xx").commit()
        assertEquals("de", LocaleHelper.current(app))
        prefs.edit().putString("ui.language", "fr").commit()
        assertEquals("fr", LocaleHelper.current(app))
    }
}
