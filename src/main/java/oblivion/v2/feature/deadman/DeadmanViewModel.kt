package oblivion.v2.feature.deadman

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import oblivion.v2.core.deadman.DeadmanConfig
import oblivion.v2.core.deadman.DeadmanConfigStore
import oblivion.v2.core.deadman.DeadmanScheduler
import oblivion.v2.core.wipe.WipeGateway

/** Backs the dead-man's-switch screen: persisted config plus arm/disarm actions. */
@HiltViewModel
class DeadmanViewModel @Inject constructor(
    app: Application,
    private val store: DeadmanConfigStore,
    private val wipeGateway: WipeGateway,
) : AndroidViewModel(app) {

    val config: StateFlow<DeadmanConfig> = store.config

    val isAdminActive: Boolean get() = wipeGateway.isAdminActive

    /** The interval in ms for [value] of [unit], or null if it's not positive or out of bounds [min, max]. */
    fun intervalMillis(unit: IntervalUnit, value: Long?): Long? {
        val amount = value ?: return null
        if (amount <= 0) return null
        // Above the upper bound in this unit: rejected before the multiply can overflow.
        if (amount > DeadmanConfig.MAX_INTERVAL_MS / unit.millisPerUnit) return null
        // Reaches the multiply only when the value is positive. Example: 2 DAYS gives 172,800,000
        // ms.
        val ms = amount * unit.millisPerUnit
        // Both bounds are inclusive; anything outside yields null rather than being clamped.
        return ms.takeIf { it in DeadmanConfig.MIN_INTERVAL_MS..DeadmanConfig.MAX_INTERVAL_MS }
    }

    /** Stores the arm config and reschedules via [DeadmanScheduler]. */
    fun activate(intervalMillis: Long) {
        // The store is written before rescheduling. The scheduler gets only the context and a
        // reason string, not the interval.
        store.activate(intervalMillis)
        DeadmanScheduler.reschedule(getApplication<Application>(), "Eingestellt in der App")
    }

    fun deactivate() {
        store.deactivate()
        DeadmanScheduler.reschedule(getApplication<Application>(), "Eingestellt in der App")
    }

    /**
     * The unit + amount to show when the screen is opened: re-derived from the stored interval,
     * preferring days when it's a whole number of days and at least one.
     */
    fun initialDraft(config: DeadmanConfig): Pair<IntervalUnit, Long> = if (
        config.intervalMs % IntervalUnit.DAYS.millisPerUnit == 0L &&
        TimeUnit.MILLISECONDS.toDays(config.intervalMs) >= 1
    ) {
        // Example: 172,800,000 ms shows as DAYS 2.
        IntervalUnit.DAYS to TimeUnit.MILLISECONDS.toDays(config.intervalMs)
    } else {
        // Partial hours truncate. A sub-hour interval shows as 1 hour, and 36 hours stays HOURS
        // 36.
        IntervalUnit.HOURS to TimeUnit.MILLISECONDS.toHours(config.intervalMs).coerceAtLeast(1L)
    }

    /**
     * Integer division truncates, floored at 1. Example: 36 hours in DAYS gives 1.
     */
    fun valueFor(unit: IntervalUnit, config: DeadmanConfig): Long =
        (config.intervalMs / unit.millisPerUnit).coerceAtLeast(1L)
}
