package oblivion.v2.core.log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Formatiert Zeiten für das Protokoll.
 * Absoluter Zeitpunkt mit Datum und Uhrzeit, die Wartezeit als Länge von Tagen,
 * Stunden, Minuten oder Sekunden, je nachdem was sinnvoll ist.
 */
object LogText {

    /** Absoluter Zeitpunkt, zum Beispiel "20.06. 14:30:05". */
    fun time(ms: Long): String =
        SimpleDateFormat("dd.MM. HH:mm:ss", Locale.GERMANY).format(Date(ms))

    /**
     * Länge eines Zeitraums als Leseform mit der größten passenden Einheit, also
     * "1 Tg. 2 Std. 3 Min." ab einem Tag, "23 Std. 43 Min." ab einer Stunde,
     * "45 Min. 30 Sek." ab einer Minute und darunter "12 Sek.".
     */
    fun duration(ms: Long): String {
        // Negative input is clamped to 0, giving "0 Sek.". Past times are negated in
        // timeWithDistance before they get here.
        val total = TimeUnit.MILLISECONDS.toSeconds(ms.coerceAtLeast(0))
        val days = total / 86400
        // Example: 93 780 000 ms is 93 780 s, which is 1 day, 2 h and 3 min, giving "1 Tg. 2 Std.
        // 3 Min.".
        val hours = (total % 86400) / 3600
        val minutes = (total % 3600) / 60
        val seconds = total % 60
        return when {
            // Once days or hours are shown, seconds are dropped. Zero hours still print as "0
            // Std.".
            days > 0 -> "$days Tg. $hours Std. $minutes Min."
            hours > 0 -> "$hours Std. $minutes Min."
            minutes > 0 -> "$minutes Min. $seconds Sek."
            else -> "$seconds Sek."
        }
    }

    /**
     * Zeitpunkt mit Abstand, zum Beispiel "20.06. 14:30:05 (in 23 Std. 43
     * Min.)". Liegt der Zeitpunkt in der Vergangenheit, steht "(schon seit ...
     * abgelaufen)".
     */
    fun timeWithDistance(targetMs: Long, nowMs: Long = System.currentTimeMillis()): String {
        val base = time(targetMs)
        val delta = targetMs - nowMs
        // A delta of exactly zero counts as future and gives "(in 0 Sek.)".
        return if (delta >= 0) "$base (in ${duration(delta)})"
        else "$base (schon seit ${duration(-delta)} abgelaufen)"
    }
}
