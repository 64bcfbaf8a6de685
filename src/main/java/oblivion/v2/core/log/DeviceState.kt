/*
 * Builds one status line for the log from the user and power services, joining its sections with "
 * · ", e.g. "Handy: entsperrt · Energiesparmodus: aus · …". Any exception while reading a state
 * turns the whole line into "Zustand unbekannt" rather than a partial text.
 */
package oblivion.v2.core.log

import android.content.Context
import android.os.PowerManager
import android.os.UserManager
import oblivion.v2.core.alarm.AlarmArmer

/**
 * Beschreibt, wie das Handy gerade arbeitet: Entsperrung, Energiesparen,
 * Ruhezustand, Akku-Ausnahme und genaue Wecker.
 */
object DeviceState {

    /** Ein Satz über den Gerätezustand, oder "Zustand unbekannt" bei einem Fehler. */
    fun describe(context: Context): String = runCatching {
        // A missing service gives null here, so each affected section shows "?" or "unbekannt"
        // instead of failing.
        val um = context.getSystemService(UserManager::class.java)
        val pm = context.getSystemService(PowerManager::class.java)
        buildString {
            append("Handy: ")
            append(
                when (um?.isUserUnlocked) {
                    true -> "entsperrt"
                    false -> "noch nicht entsperrt seit Neustart"
                    null -> "unbekannt"
                }
            )
            append(" · Energiesparmodus: ")
            append(onOff(pm?.isPowerSaveMode))
            append(" · Ruhezustand: ")
            append(onOff(pm?.isDeviceIdleMode))
            append(" · Akku-Ausnahme: ")
            append(yesNo(pm?.isIgnoringBatteryOptimizations(context.packageName)))
            append(" · genaue Wecker: ")
            append(yesNo(AlarmArmer.canScheduleExact(context)))
        }
    }.getOrDefault("Zustand unbekannt")

    /**
     * Null means the value could not be read and prints as "?"; yesNo below uses the same rule.
     */
    private fun onOff(value: Boolean?): String = when (value) {
        true -> "an"
        false -> "aus"
        null -> "?"
    }

    private fun yesNo(value: Boolean?): String = when (value) {
        true -> "ja"
        false -> "nein"
        null -> "?"
    }
}
