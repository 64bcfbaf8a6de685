package oblivion.v2.core.locale

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

/**
 * Die App-Sprache der V2.
 *
 * Standard ist Deutsch, umschaltbar auf Englisch und Französisch.
 */
object LocaleHelper {

    const val DEFAULT_LANGUAGE = "de"

    /** Die auswählbaren Sprachen. Reihenfolge bestimmt die Auswahl-Liste. */
    val SUPPORTED: List<Pair<String, String>> = listOf(
        "de" to "Deutsch",
        "en" to "English",
        "fr" to "Français",
    )

    private const val FILE_NAME = "oblivion_v2_ui_prefs"
    private const val KEY_LANGUAGE = "ui.language"

    private fun prefs(context: Context) =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Die gespeicherte Sprache, oder [DEFAULT_LANGUAGE], wenn keine oder eine
     * unbekannte gespeichert ist.
     */
    fun current(context: Context): String {
        // If reading the preferences throws, the result is null and the default language is used
        // instead of an exception.
        val stored = runCatching {
            prefs(context).getString(KEY_LANGUAGE, null)
        }.getOrNull()
        // A stored code that is no longer in SUPPORTED falls back to DEFAULT_LANGUAGE, so dropping
        // a language from the list sends its users to German.
        return stored?.takeIf { lang -> SUPPORTED.any { it.first == lang } }
            ?: DEFAULT_LANGUAGE
    }

    /**
     * Biegt einen Kontext auf die gewählte Sprache um und setzt sie auch als
     * Standard-Locale.
     */
    fun wrap(base: Context): Context {
        val locale = Locale(current(base))
        // This changes the process-wide default, so every later Locale.getDefault() lookup follows
        // the chosen language.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        // The returned context carries the new locale; base keeps its old configuration.
        return base.createConfigurationContext(config)
    }

    /**
     * Merkt sich die Sprache und baut die offene Oberfläche neu, damit sie sofort
     * umspringt. Unbekannte Sprachen werden still ignoriert.
     */
    fun apply(context: Context, language: String) {
        if (SUPPORTED.none { it.first == language }) return
        // apply() writes to disk later but updates the in-memory preferences at once, so the
        // recreated activity's current() already sees the new code.
        prefs(context).edit().putString(KEY_LANGUAGE, language).apply()
        findActivity(context)?.recreate()
    }

    private fun findActivity(context: Context): Activity? {
        var c: Context? = context
        // Unwraps ContextWrapper layers, such as the one wrap() returns, to reach the activity. An
        // application context yields null, so nothing is recreated.
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return c as? Activity
    }
}
