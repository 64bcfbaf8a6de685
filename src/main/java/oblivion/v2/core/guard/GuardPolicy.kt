/*
 * Fetches the app's WipeGateway through a Hilt entry point and asks it to remove an old
 * failed-attempts limit, logging any failure instead of throwing.
 */
package oblivion.v2.core.guard

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import oblivion.v2.core.log.Feature
import oblivion.v2.core.log.OLog
import oblivion.v2.core.wipe.WipeGateway

/**
 * Guard-Richtlinien. Entfernt über das [WipeGateway] ein altes Fehlversuch-Limit;
 * Fehler dabei werden nur protokolliert.
 */
object GuardPolicy {
    /**
     * Lets this object, which Hilt cannot inject, obtain the singleton-scoped gateway.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface GuardPolicyEntryPoint { fun wipeGateway(): WipeGateway }

    fun removeOldFailedAttemptsLimit(context: Context) {
        try {
            // Any context works, since the lookup goes through applicationContext.
            val gateway = EntryPointAccessors.fromApplication(
                context.applicationContext,
                GuardPolicyEntryPoint::class.java,
            ).wipeGateway()

            gateway.removeOldFailedAttemptsLimit()
        } catch (t: Throwable) {
            // Catching Throwable means callers never see an error.
            OLog.error(Feature.GUARD, "Altes Fehlversuch-Limit konnte nicht geprüft werden", t)
        }
    }
}
