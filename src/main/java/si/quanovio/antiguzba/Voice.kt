package si.quanovio.antiguzba

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

// The app's voice: uses the phone's own offline TTS engine via Android's
// TextToSpeech API. `voices()` lists the installed voices of the active
// language (sorted best-first); `choose()` overrides the automatic pick per
// language.
object Voice {
    /**
     * Created once by init(); stays null until then, so say() and sayThen() can run before init
     * without failing.
     */
    private var tts: TextToSpeech? = null
    private var ready = false
    /**
     * Holds a single request made before the engine is ready; a newer sayThen replaces it, and the
     * replaced callback never runs.
     */
    private var pending: Pair<String, () -> Unit>? = null // (text, onDone)

    // Callbacks for code-initiated reads: each utterance is tagged and its
    // callback runs on the main thread once the engine reports it finished.
    // Plain say() never touches this map.
    private val dones = mutableMapOf<String, () -> Unit>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    private val tags = mapOf(
        "ru" to "ru-RU", "sl" to "sl-SI", "en" to "en-GB",
        "de" to "de-DE", "hr" to "hr-HR", "it" to "it-IT",
    )

    fun init(ctx: Context) {
        // Only the first call creates the engine; later calls return here even if the first one
        // reported failure.
        if (tts != null) return
        tts = TextToSpeech(ctx) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) setLanguage(L.current) // also applies the saved voice
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                override fun onDone(id: String?) { finish(id) }
                @Deprecated("old API")
                override fun onError(id: String?) { finish(id) }
                override fun onError(id: String?, errorCode: Int) { finish(id) }
            })
            // Replayed only after the listener is attached, so its completion is caught. If init
            // failed, sayThen stores it again and arms another 5 s deadline.
            pending?.let { (t, d) -> pending = null; sayThen(t, d) }
        }
    }

    // Called from the TTS thread: hop to main and release the onDone callback.
    private fun finish(id: String?) {
        if (id == null) return
        // Removing the entry means each callback runs at most once, even if both onDone and
        // onError report the same id. Ids from say() have no entry and stop here.
        val d = synchronized(dones) { dones.remove(id) } ?: return
        main.post { d() }
    }

    /** Speak, then run `done` on the main thread once audio has actually
     *  finished. */
    fun sayThen(text: String, done: () -> Unit) {
        val t = tts
        if (t != null && ready) {
            // nanoTime keeps ids distinct, so a new read cannot collect an older read's callback.
            val id = "agz-ask-${System.nanoTime()}"
            synchronized(dones) { dones[id] = done }
            if (t.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) !=
                TextToSpeech.SUCCESS) finish(id) // engine refused: don't strand the caller
        } else {
            pending = text to done
            // If init fails we'd never finish — deadline as a last resort, and
            // only fires if the SAME utterance is still pending (not replaced).
            main.postDelayed({ pending?.let { (p, d) -> if (p == text) { pending = null; d() } } }, 5000)
        }
    }

    // --- local voice selection (per language, listener-controlled) ---

    /** Installed voices for `lang`, best-first. */
    private fun all(): List<android.speech.tts.Voice> {
        val t = tts ?: return emptyList()
        if (!ready) return emptyList()
        // Unknown language codes fall back to en-GB, which matches any English voice.
        val loc = Locale.forLanguageTag(tags[lang] ?: "en-GB")
        // A failed or null voice query yields an empty list instead of an exception.
        return (runCatching { t.voices }.getOrNull() ?: emptySet())
            // notInstalled = known-but-not-downloaded. Network voices are
            // offered too. Best-first: exact-country match → higher quality →
            // local before network → by name.
            .filter { it.locale.language == loc.language && !it.features.contains("notInstalled") }
            .sortedWith(
                compareByDescending<android.speech.tts.Voice> { it.locale.country == loc.country }
                    .thenByDescending { it.quality }
                    .thenBy { it.isNetworkConnectionRequired }
                    .thenBy { it.name },
            )
    }

    /**
     * Maps the engine quality onto 1..5; a value between two levels takes the lower rank, e.g. 450
     * ranks 4.
     */
    private fun qualityRank(v: android.speech.tts.Voice) = when {
        v.quality >= android.speech.tts.Voice.QUALITY_VERY_HIGH -> 5
        v.quality >= android.speech.tts.Voice.QUALITY_HIGH -> 4
        v.quality >= android.speech.tts.Voice.QUALITY_NORMAL -> 3
        v.quality >= android.speech.tts.Voice.QUALITY_LOW -> 2
        else -> 1
    }

    /** Downloaded voices for the active language, best first (UI list). */
    fun voices(): List<VoiceOption> = all().map { VoiceOption(it.name, qualityRank(it), !it.isNetworkConnectionRequired) }

    /** The voice actually in use right now (null = not ready / none). */
    fun current(): String? = if (!ready) null else tts?.voice?.name

    /** Apply the saved per-language voice (or auto-pick best, local first). Must be ready. */
    private fun apply() {
        val t = tts ?: return
        val cands = all()
        val name = Prefs.get("agz_voice_" + lang)
        // A saved name counts only while that voice is still installed; otherwise the first local
        // voice in all() order is used, then any voice.
        val chosen = name?.let { n -> cands.firstOrNull { it.name == n } }
            ?: cands.firstOrNull { !it.isNetworkConnectionRequired } ?: cands.firstOrNull()
        if (chosen != null) t.setVoice(chosen)
        else t.setLanguage(Locale.forLanguageTag(tags[lang] ?: "en-GB")) // last resort: default voice
    }

    /** Set the local voice for the active language (null = Auto/best). Persists. */
    fun choose(id: String?) {
        // The key is per language, so each language keeps its own choice.
        Prefs.set("agz_voice_" + lang, id)
        // Before ready, only the preference is stored; init applies it through setLanguage.
        if (ready) apply()
    }

    fun setLanguage(code: String) {
        lang = code
        if (ready) apply()
    }

    /** Stops what is being said. */
    fun stop() { tts?.stop() }

    fun say(text: String) {
        // Dropped silently when the engine is not ready. The "agz" tag never reaches dones.
        if (ready) tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "agz")
    }

    private var lang = "en"
}
