package si.quanovio.antiguzba

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object L {
    val langs = listOf("ru", "sl", "en", "de", "hr", "it")
    /**
     * A saved choice wins, then the system language, then English. Codes outside langs are
     * ignored.
     */
    var current by mutableStateOf(
        Prefs.get("agz_lang")?.takeIf { it in langs }
            ?: (systemLanguage().takeIf { it in langs }) ?: "en"
    )
        private set

    /** Index of the current language in [langs], or 0. */
    val idx get() = langs.indexOf(current).coerceAtLeast(0)

    /**
     * Unknown codes are ignored and nothing is saved.
     */
    fun set(code: String) {
        if (code in langs) {
            current = code
            Prefs.set("agz_lang", code)
            Voice.setLanguage(code)   // keep the TTS locale in sync with the chosen UI language
        }
    }
}

/** The S/CS text [format] filled in with [args] (%s, %d, %.0f). */
fun f(format: String, vararg args: Any?): String = String.format(format, *args)
