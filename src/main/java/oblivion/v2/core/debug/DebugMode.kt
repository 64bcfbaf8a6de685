package oblivion.v2.core.debug

import android.content.Context
import android.content.SharedPreferences
import oblivion.v2.BuildConfig
import oblivion.v2.core.log.DeviceState
import oblivion.v2.core.log.Feature
import oblivion.v2.core.log.OLog

/**
 * "Testmodus": statt echt zu löschen, wird nur protokolliert, was gelöscht worden wäre.
 *
 * Der Schalter liegt im geräteverschlüsselten Speicher. [available] ist nur in Debug-Builds an;
 * in anderen Builds liefert [isDryRun] immer `false`.
 */
object DebugMode {

    private const val FILE_NAME = "oblivion_v2_debug_dp_prefs"
    private const val KEY_DRY_RUN = "debug.dry_run"

    /** Nur in Debug-Builds verfügbar. */
    val available: Boolean
        get() = BuildConfig.DEBUG

    /** Ist der Testmodus gerade an? Fehler beim Lesen zählen als "aus". */
    fun isDryRun(context: Context): Boolean {
        if (!BuildConfig.DEBUG) return false
        // A failed read counts as off, so deletions stay real.
        return runCatching { prefs(context).getBoolean(KEY_DRY_RUN, false) }.getOrDefault(false)
    }

    /** Schaltet um. In Nicht-Debug-Builds passiert nichts. */
    fun setDryRun(context: Context, value: Boolean) {
        if (!BuildConfig.DEBUG) return
        // The write is asynchronous and any exception is dropped; the log line below is written
        // either way.
        runCatching { prefs(context).edit().putBoolean(KEY_DRY_RUN, value).apply() }
        if (value) {
            OLog.switchedOn(Feature.DEBUG, "Testmodus: Löschungen werden nur protokolliert, nicht ausgeführt")
        } else {
            OLog.switchedOff(Feature.DEBUG, "Testmodus aus: Löschungen sind wieder ECHT")
        }
    }

    /** Schreibt den aktuellen Zustand samt Testmodus als Ereignis ins Protokoll. */
    fun writeStateSnapshot(context: Context) {
        val mode = if (isDryRun(context)) "an" else "aus"
        OLog.event(Feature.DEBUG, "Zustand: ${DeviceState.describe(context)} · Testmodus: $mode")
    }

    /**
     * Device-protected storage can be read before the first unlock after a reboot, so the switch
     * is available then too.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext
            .createDeviceProtectedStorageContext()
            .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
}
