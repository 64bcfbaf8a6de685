package oblivion.v2.core.guard

import android.view.accessibility.AccessibilityEvent

/**
 * Eine *Erkennungslogik* für die App-Guard-Überlagerung: erkennt anhand von
 * Accessibility-Events, ob eine geschützte App im Vordergrund ist.
 */
interface GuardDetector {
    /**
     * Label for this detection logic; the interface places no uniqueness rule on it.
     */
    val name: String

    /**
     * Verarbeitet ein Accessibility-Event. Liefert `true`, wenn die *geschützte*
     * Ziel-App im Vordergrund erkannt wurde und die Sperre gelten soll.
     */
    fun onEvent(event: AccessibilityEvent): Boolean

    /** Setzt internen Zustand zurück (z. B. beim Deaktivieren der Überlagerung). */
    fun reset()
}
