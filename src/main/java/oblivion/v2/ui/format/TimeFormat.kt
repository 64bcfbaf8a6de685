/*
 * Turns epoch milliseconds into display text: a short locale-style date and time, or an elapsed
 * span broken into days, hours and minutes.
 */
package oblivion.v2.ui.format

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import oblivion.v2.R

fun formatDateTime(ms: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ms))

@Composable
fun formatDuration(ms: Long): String {
    // Leftover seconds are dropped, so 90,061,000 ms gives 1501 minutes, which is 1 day, 1 hour
    // and 1 minute.
    val totalMinutes = TimeUnit.MILLISECONDS.toMinutes(ms)
    val days = totalMinutes / 1440
    val hours = totalMinutes / 60 % 24
    val minutes = totalMinutes % 60
    return when {
        // Only the day case uses a string resource.
        days > 0 -> stringResource(R.string.duration_days_hours_minutes, days, hours, minutes)
        hours > 0 -> "${hours}h ${minutes}m"
        else -> "${minutes}m"
    }
}
