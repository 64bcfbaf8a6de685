package oblivion.v2.core.log

/**
 * Die Bereiche im OBLIVION-Protokoll. [label] ist der Anzeigename.
 */
enum class Feature(val label: String) {
    APP("App"),
    ADMIN("Geräteadmin"),
    GUARD("Wächter"),
    /**
     * The longest label sets OLog.AREA_WIDTH to 21. A longer label would push its row's columns
     * out of line.
     */
    DEADMAN("Inaktivitäts-Löschung"),
    SCHEDULED("Geplante Löschung"),
    WIPE("Löschung"),
    DEBUG("Test"),
}
