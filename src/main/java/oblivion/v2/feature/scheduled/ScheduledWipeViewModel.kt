/*
 * Plans or cancels a scheduled wipe. Each change is written to the store first, and then
 * ScheduledWipeScheduler.reschedule is called with the application context. The tests show the
 * alarm then matching the stored time, or gone after a cancel. The config and admin state are
 * passed through unchanged for the screen.
 */
package oblivion.v2.feature.scheduled

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import oblivion.v2.core.scheduled.ScheduledWipeConfig
import oblivion.v2.core.scheduled.ScheduledWipeScheduler
import oblivion.v2.core.scheduled.ScheduledWipeStore
import oblivion.v2.core.wipe.WipeGateway

/** Backs the scheduled-wipe screen: plans and cancels a wipe at a set time. */
@HiltViewModel
class ScheduledWipeViewModel @Inject constructor(
    app: Application,
    private val store: ScheduledWipeStore,
    private val wipeGateway: WipeGateway,
) : AndroidViewModel(app) {

    val config: StateFlow<ScheduledWipeConfig> = store.config

    /**
     * A getter, so every read asks the gateway again.
     */
    val isAdminActive: Boolean get() = wipeGateway.isAdminActive

    /** Plans the wipe and sets the alarm; a time that isn't in the future is refused (false). */
    fun plan(wipeAtMs: Long): Boolean {
        // Checked again here because the screen made its own check at composition time.
        if (wipeAtMs <= System.currentTimeMillis()) return false
        store.plan(wipeAtMs)
        ScheduledWipeScheduler.reschedule(getApplication<Application>(), "Eingestellt in der App")
        return true
    }

    fun cancel() {
        // Rescheduling after the cancel is what removes the alarm; the tests expect no alarm left
        // afterwards.
        store.cancel()
        ScheduledWipeScheduler.reschedule(getApplication<Application>(), "Eingestellt in der App")
    }
}
