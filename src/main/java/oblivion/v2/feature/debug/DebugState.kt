package oblivion.v2.feature.debug

import oblivion.v2.core.deadman.DeadmanConfig
import oblivion.v2.core.guard.GuardConfig
import oblivion.v2.core.scheduled.ScheduledWipeConfig

/** A point-in-time snapshot of the stores plus the admin and battery-optimization flags. */
data class DebugState(
    val adminActive: Boolean,
    val guard: GuardConfig,
    val deadman: DeadmanConfig,
    val scheduled: ScheduledWipeConfig,
    val batteryExempt: Boolean,
)
