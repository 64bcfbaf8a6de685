package oblivion.v2.core.log

import android.content.Context
import android.util.Log
import java.io.File
import oblivion.v2.BuildConfig

/**
 * Das zentrale OBLIVION-Protokoll der V2. Jeder Bereich der App schreibt hierhin.
 * Geschrieben wird in festen Spalten, zum Beispiel
 * `Wächter              | AUSGELÖST   | ...`. Die Release-Version schreibt nur
 * Fehler, und nur in die Logcat.
 *
 * In der Debug-Version wird jeder Eintrag doppelt abgelegt:
 *  1. In der Logcat mit dem Kürzel OBLIVION.
 *  2. In eine Datei auf dem Gerät, deren Inhalt [readFile] liefert.
 *
 * Die Datei liegt im Geräteschutzspeicher, damit sie auch vor dem ersten
 * Entsperren nach einem Neustart geschrieben und gelesen werden kann. Damit die
 * Datei klein bleibt, wird sie wieder gekürzt, sobald sie eine Grenze überschreitet.
 */
object OLog {

    const val TAG = "OBLIVION"
    private const val FILE_NAME = "oblivion-debug.log"
    private const val MAX_FILE_BYTES = 512 * 1024L
    private const val WHAT_WIDTH = 12
    private const val AREA_WIDTH = 21   // so breit wie "Inaktivitäts-Löschung"
    private const val SEPARATOR = " | "

    enum class Level { INFO, WARN, ERROR }

    private val lock = Any()

    /**
     * Volatile because init and record may run on different threads, and appendToFile reads this
     * outside the lock.
     */
    @Volatile
    private var logFile: File? = null

    /** Einmal beim App-Start, merkt sich den Pfad der Protokolldatei. */
    fun init(context: Context) {
        // In release logFile stays null, so the file functions do nothing.
        if (!BuildConfig.DEBUG) return
        runCatching {
            logFile = File(context.applicationContext.createDeviceProtectedStorageContext().filesDir, FILE_NAME)
        }
    }

    // --- Lebenszyklus einer Funktion ---

    fun switchedOn(feature: Feature, details: String = "") =
        record(feature, "EINGESCHALTET", details)

    fun switchedOff(feature: Feature, details: String = "") =
        record(feature, "AUSGESCHALTET", details)

    fun ready(feature: Feature, details: String) =
        record(feature, "BEREIT", details)

    fun notReady(feature: Feature, details: String) =
        record(feature, "NICHT BEREIT", details)

    fun triggered(feature: Feature, details: String) =
        record(feature, "AUSGELÖST", details)

    fun decideWipe(feature: Feature, reason: String) =
        record(feature, "ENTSCHEIDUNG", "LÖSCHEN – $reason")

    fun decideKeep(feature: Feature, reason: String, problem: Boolean = false) =
        record(
            feature,
            "ENTSCHEIDUNG",
            "Keine Löschung – $reason",
            level = if (problem) Level.WARN else Level.INFO,
        )

    // --- Allgemeine Ereignisse ---

    fun event(feature: Feature, details: String) =
        record(feature, "EREIGNIS", details)

    fun warn(feature: Feature, details: String) =
        record(feature, "WARNUNG", details, Level.WARN)

    fun error(feature: Feature, details: String, t: Throwable? = null) =
        record(feature, "FEHLER", details, Level.ERROR, t)

    /**
     * Kernfunktion. Schreibt einen Eintrag in diesen drei Spalten in die Logcat
     * und, in der Debug-Version, samt Uhrzeit und Fehler in die Datei.
     */
    fun record(
        feature: Feature,
        what: String,
        details: String = "",
        level: Level = Level.INFO,
        t: Throwable? = null,
    ) {
        // Im Release werden nur Fehler protokolliert.
        if (!BuildConfig.DEBUG && level != Level.ERROR) return

        val line = listOf(
            feature.label.padEnd(AREA_WIDTH),
            what.padEnd(WHAT_WIDTH),
            details,
        ).joinToString(SEPARATOR).trimEnd()

        when (level) {
            Level.INFO -> Log.i(TAG, line)
            Level.WARN -> Log.w(TAG, line)
            // Only error() passes a Throwable. In the file it appears as a class-and-message
            // suffix rather than a stack trace.
            Level.ERROR -> if (t != null) Log.e(TAG, line, t) else Log.e(TAG, line)
        }
        if (BuildConfig.DEBUG) {
            val suffix = t?.let { " (${it.javaClass.simpleName}: ${it.message})" } ?: ""
            appendToFile("${LogText.time(System.currentTimeMillis())} | $line$suffix")
        }
    }

    /** Der komplette Protokoll-Inhalt, oder leer, wenn es keine Datei gibt. */
    fun readFile(): String {
        if (!BuildConfig.DEBUG) return ""
        // Any read failure returns an empty string, the same as a missing file.
        return runCatching { logFile?.takeIf { it.exists() }?.readText().orEmpty() }
            .getOrDefault("")
    }

    /** Leert das Protokoll. */
    fun clearFile() {
        if (!BuildConfig.DEBUG) return
        // Deleting under the lock keeps it from interleaving with an append. The next append
        // creates the file again.
        synchronized(lock) { runCatching { logFile?.delete() } }
    }

    /** Hängt eine Zeile an und kürzt die Datei, wenn sie zu groß ist. */
    private fun appendToFile(line: String) {
        val file = logFile ?: return
        synchronized(lock) {
            // Write failures are swallowed so logging never throws into the caller.
            runCatching {
                // Zu groß, die älteste Hälfte weg.
                if (file.exists() && file.length() > MAX_FILE_BYTES) {
                    val text = file.readText()
                    // Keeps the last 262 144 characters, which is half of 524 288. Umlauts take
                    // more than one byte, so this is not an exact byte count. Dropping text up to
                    // the first newline removes the cut line. Without any newline, substringAfter
                    // returns the whole kept text.
                    file.writeText(text.takeLast((MAX_FILE_BYTES / 2).toInt()).substringAfter('\n'))
                }
                file.appendText(line + "\n")
            }
        }
    }
}
