/*
 * Gathers the wipe gateway's admin flag, this app's battery-optimization exemption and the guard,
 * dead-man and scheduled-wipe configs loaded from their stores into one DebugState value for
 * display.
 */
package oblivion.v2.feature.debug

import android.app.Application
import android.os.PowerManager
import androidx.lifecycle.AndroidViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import oblivion.v2.core.deadman.DeadmanConfigStore
import oblivion.v2.core.guard.GuardConfigStore
import oblivion.v2.core.scheduled.ScheduledWipeStore
import oblivion.v2.core.wipe.WipeGateway

/**
 * Backs the debug screen: reads the current stored state synchronously so the screen can show a
 * readable snapshot. Re-calling [snapshot] re-reads everything.
 */
@HiltViewModel
class DebugViewModel @Inject constructor(
    app: Application,
    private val guardStore: GuardConfigStore,
    private val deadmanStore: DeadmanConfigStore,
    private val scheduledStore: ScheduledWipeStore,
    private val wipeGateway: WipeGateway,
) : AndroidViewModel(app) {

    fun snapshot(): DebugState {
        val app = getApplication<Application>()
        // A missing PowerManager service or any thrown error makes this flag read false, so the
        // snapshot is still built and the other fields still show.
        val batteryExempt = try {
            app.getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(app.packageName) ?: false
        } catch (e: Throwable) {
            false
        }
        // Each store's load() is called in turn, guard first, then dead-man, then scheduled.
        return DebugState(
            adminActive = wipeGateway.isAdminActive,
            guard = guardStore.load(),
            deadman = deadmanStore.load(),
            scheduled = scheduledStore.load(),
            batteryExempt = batteryExempt,
        )
    }
}
