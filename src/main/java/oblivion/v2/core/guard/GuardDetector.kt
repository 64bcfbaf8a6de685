package oblivion.v2.core.guard

import android.view.accessibility.AccessibilityEvent

/**
 * Eine *Erkennungslogik* für den Wächter: erkennt anhand von Accessibility-Events auf dem
 * Sperrbildschirm, ob ein Löschcode eingegeben wurde.
 */
interface GuardDetector {
    /**
     * Label for this detection logic; the interface places no uniqueness rule on it.
     */
    val name: String

    /**
     * Verarbeitet ein Accessibility-Event. Liefert `true`, wenn der Löschcode erkannt wurde
     * und gelöscht werden soll.
     */
    fun onEvent(event: AccessibilityEvent): Boolean

    /** Setzt internen Zustand zurück (z. B. wenn der Bildschirm ausgeht oder das Handy entsperrt wird). */
    fun reset()
}
