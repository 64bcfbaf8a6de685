package oblivion.v2.core.guard

/**
 * Prüft, ob ein Löschcode mit dem echten Sperrcode kollidiert, also beim normalen Entsperren
 * versehentlich mit erkannt werden könnte.
 */
object DuressCodeRules {

    /**
     * Kollidiert der Löschcode [secret] mit dem echten Sperrcode [realSecret]?
     *
     * Immer ein Konflikt ist, wenn der echte Sperrcode auf den Löschcode endet. Bei einem
     * Kennwort ([isPassword]) zählt zusätzlich jedes Vorkommen des Löschcodes ohne sein letztes
     * Zeichen im echten Sperrcode, hinter dem noch mindestens ein Zeichen folgt.
     * Ist einer der beiden Codes leer, gibt es keinen Konflikt.
     */
    fun conflictsWithRealSecret(isPassword: Boolean, secret: String, realSecret: String): Boolean {
        if (secret.isEmpty() || realSecret.isEmpty()) return false
        // Any real code that ends with the duress code is a conflict, for PINs and passwords
        // alike.
        if (realSecret.endsWith(secret)) return true
        if (!isPassword) return false // bei PIN entscheidet nur das Endstück

        // Anfang des Löschcodes (ohne letztes Zeichen) irgendwo im Sperrcode, mit weiteren Zeichen dahinter.
        val safePrefix = secret.dropLast(1)
        var from = realSecret.indexOf(safePrefix)
        while (from >= 0) {
            // A match counts only when at least one character follows it. Example: secret "abcd",
            // real "xabcy": "abc" sits at 1, and 1 + 3 = 4 < 5 gives a conflict.
            if (from + safePrefix.length < realSecret.length) return true
            // Searching from from + 1 also finds overlapping occurrences.
            from = realSecret.indexOf(safePrefix, from + 1)
        }
        return false
    }
}
