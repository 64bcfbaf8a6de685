/*
 * Stores a duress PIN and a duress password as salted hashes, switches each of them and the whole
 * guard on or off, and reports two system settings the guard depends on. Every write goes to the
 * injected store, and the store's config flow is exposed unchanged, so the screen sees results
 * only through that flow. The two runtime flows are read once at construction and again only when
 * refreshRuntimeState is called.
 */
package oblivion.v2.feature.guard

import android.app.Application
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import oblivion.v2.core.guard.DuressCodeRules
import oblivion.v2.core.guard.GuardConfig
import oblivion.v2.core.guard.GuardConfigStore
import oblivion.v2.core.guard.SecretConfig
import oblivion.v2.core.guard.SecretHash
import oblivion.v2.core.system.SystemCheckHelper

/** Backs the guard screen: saves, clears and switches the duress PIN and password. */
@HiltViewModel
class GuardViewModel @Inject constructor(
    app: Application,
    private val store: GuardConfigStore,
    private val systemCheck: SystemCheckHelper,
) : AndroidViewModel(app) {

    enum class Kind { PIN, PASSWORD }

    /**
     * ENDS_REAL_SECRET is also returned for the password prefix conflict, not only when the real
     * code ends with the duress code.
     */
    enum class SaveResult { SAVED, CLEARED, TOO_SHORT, ENDS_REAL_SECRET, REAL_SECRET_MISSING }

    /**
     * Passed straight through from the store; this view model keeps no copy of the config.
     */
    val config: StateFlow<GuardConfig> = store.config

    private val _accessibilityEnabled = MutableStateFlow(systemCheck.isAccessibilityEnabled())
    val accessibilityEnabled: StateFlow<Boolean> = _accessibilityEnabled.asStateFlow()

    private val _showPasswordOk = MutableStateFlow(systemCheck.isShowPasswordOn())
    val showPasswordOk: StateFlow<Boolean> = _showPasswordOk.asStateFlow()

    /**
     * Without this call the two flows keep the values read at construction. The service test
     * changes the settings and then calls this method.
     */
    fun refreshRuntimeState() {
        _accessibilityEnabled.value = systemCheck.isAccessibilityEnabled()
        _showPasswordOk.value = systemCheck.isShowPasswordOn()
    }

    fun setMasterEnabled(enabled: Boolean) = store.setMasterEnabled(enabled)

    fun requestAccessibility(context: Context) =
        context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))

    /**
     * The first argument picks the secret: false is the PIN and true the password, matching the
     * calls in save.
     */
    fun setPinEnabled(enabled: Boolean) = store.setSecretEnabled(false, enabled)

    fun setPasswordEnabled(enabled: Boolean) = store.setSecretEnabled(true, enabled)

    fun savePin(secret: String, realSecret: String): SaveResult = save(false, secret, realSecret)

    fun savePassword(secret: String, realSecret: String): SaveResult = save(true, secret, realSecret)

    /** An empty [secret] clears; the real code is only checked against, never stored. */
    private fun save(isPassword: Boolean, secret: String, realSecret: String): SaveResult {
        // The checks run in this order. So "" with "" gives CLEARED even though the real code is
        // empty, and "258" with "1111" gives TOO_SHORT before the real code is looked at.
        if (secret.isEmpty()) {
            store.saveSecret(isPassword, SecretConfig())
            return SaveResult.CLEARED
        }
        if (secret.length < GuardConfig.MIN_SECRET_LENGTH) return SaveResult.TOO_SHORT
        if (realSecret.isEmpty()) return SaveResult.REAL_SECRET_MISSING
        // Example: PIN "2580" conflicts with real PIN "12580", because that real PIN ends with it.
        // It does not conflict with "25801".
        if (DuressCodeRules.conflictsWithRealSecret(isPassword, secret, realSecret)) return SaveResult.ENDS_REAL_SECRET
        // A new salt is made on every save, so saving the same code twice gives different hashes.
        // The salt is stored next to the hash so that the hash can be computed again later.
        val salt = SecretHash.newSalt()
        store.saveSecret(
            isPassword,
            SecretConfig(
                enabled = true,
                hash = SecretHash.hash(secret, salt),
                salt = salt,
                length = secret.length,
                // The password detector fires on this prefix plus any character.
                prefixHash = if (isPassword) SecretHash.hash(secret.dropLast(1), salt) else "",
            ),
        )
        return SaveResult.SAVED
    }
}
