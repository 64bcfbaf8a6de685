package oblivion.v2.core.guard

/** Gespeicherte Form eines Secrets (PIN oder Passwort). */
data class SecretConfig(
    val enabled: Boolean = false,
    val hash: String = "",
    val salt: String = "",
    /** Länge des Secrets. */
    val length: Int = 0,
    val prefixHash: String = "",
) {
    /**
     * Counts as set only when both hash and salt are non-empty; length and prefixHash play no
     * part.
     */
    val configured: Boolean get() = hash.isNotEmpty() && salt.isNotEmpty()
    val active: Boolean get() = enabled && configured
}
