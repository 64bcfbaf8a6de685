package oblivion.v2.feature.deadman

import java.util.concurrent.TimeUnit

/** Time unit for the dead-man's-switch interval picker. Days are whole 24-hour periods. */
enum class IntervalUnit(val millisPerUnit: Long) {
    /**
     * Fixed lengths: one DAYS unit is always exactly 24 HOURS units.
     */
    HOURS(TimeUnit.HOURS.toMillis(1)),
    DAYS(TimeUnit.DAYS.toMillis(1)),
}
