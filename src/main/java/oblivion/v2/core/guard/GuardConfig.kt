package oblivion.v2.core.guard

/** Gesamtkonfiguration des Wächters. Nur Hashes/Länge — keine Klartexte. */
data class GuardConfig(
    /** Master-Schalter. Nur wenn aktiv UND mindestens ein Secret gesetzt. */
    val masterEnabled: Boolean = false,
    val pin: SecretConfig = SecretConfig(),
    val password: SecretConfig = SecretConfig(),
) {
    /**
     * True only when the master switch is on and a PIN or password is both enabled and configured.
     */
    val anythingActive: Boolean get() = masterEnabled && (pin.active || password.active)

    companion object {
        const val MIN_SECRET_LENGTH = 4
    }
}
