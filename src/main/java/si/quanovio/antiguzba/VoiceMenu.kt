package si.quanovio.antiguzba

/**
 * The voice menu: turns recognised speech, in any of the supported languages,
 * into a menu answer or a yes/no. Plain logic, free of any voice engine: the
 * engine only passes text in, this says what it means.
 *
 * Text is normalised and padded with spaces, so listed words and phrases only
 * match as whole words: a single "da" does not fire inside another word.
 */
object VoiceMenu {

    /**
     * Keeps letters, digits, colons and spaces and turns everything else into a space, so "7.30,
     * please!" becomes " 7 30 please ". The time pattern accepts that space, and the outer spaces
     * let the first and last words match.
     */
    private fun norm(s: String): String =
        " " + s.lowercase().replace(Regex("[^\\p{L}\\p{N}: ]"), " ").replace(Regex("\\s+"), " ").trim() + " "

    private fun has(t: String, words: List<String>): Boolean = words.any { t.contains(" $it ") }

    /** Minute of the day from a spoken clock time such as "7:30", or null. */
    private fun time(t: String): Int? = Regex("(\\d{1,2})[: .](\\d{2})").find(t)?.let {
        // Only the first match is read, so an invalid "25:00" gives null even if a valid time
        // follows it. "7:30" gives 450.
        val h = it.groupValues[1].toInt()
        val m = it.groupValues[2].toInt()
        if (h < 24 && m < 60) h * 60 + m else null
    }

    fun offer(heard: List<String>, earlierMin: Int?, laterMin: Int?, usualMin: Int): String? {
        // Alternatives are tried in order, and the first one that yields an answer decides. A
        // spoken clock time outranks any words.
        heard.forEach { h ->
            val t = norm(h)

            time(t)?.let { m ->
                when {
                    earlierMin != null && m == earlierMin -> return "earlier"
                    laterMin != null && m == laterMin -> return "later"
                    m == usualMin -> return "usual"
                }
            }

            when {
                // Skip must come before no, because "ne danes" also contains "ne" and would
                // otherwise give "usual".
                has(t, skip) -> return "skip"
                has(t, usual) -> return "usual"
                // Earlier and later words are ignored unless that option was offered.
                earlierMin != null && has(t, earlier) -> return "earlier"
                laterMin != null && has(t, later) -> return "later"
                // a bare "yes" only counts when exactly one alternative is offered
                has(t, yes) && (earlierMin == null) != (laterMin == null) ->
                    return if (earlierMin != null) "earlier" else "later"
                // Any word in the no list, including the words for "now", keeps the usual time.
                has(t, no) -> return "usual"
            }
        }
        return null
    }

    /**
     * Plain yes/no. A spoken clock time equal to [minute] counts as yes, and so
     * do the words for "later". Null when nothing was recognised.
     */
    fun yesNo(heard: List<String>, minute: Int? = null): Boolean? {
        heard.forEach { h ->
            val t = norm(h)
            // A clock time only counts when it equals minute. Any other time falls through to the
            // words.
            if (minute != null) time(t)?.let { m -> if (m == minute) return true }
            when {
                // No is checked first, so an utterance holding both a no word and a yes word gives
                // false.
                has(t, skip) || has(t, no) -> return false
                has(t, yes) || has(t, later) -> return true
            }
        }
        return null
    }

    fun ask(o: Coord.Offer): String {
        val names = buildList {
            o.earlier?.let { add(f(CS.vEarlier, hm(it))) }
            o.later?.let { add(f(CS.vLater, hm(it))) }
            add(f(CS.vUsual, hm(o.depart)))
        }.joinToString(", ")
        return f(CS.vAsk, o.bottleneck ?: "…", names)
    }

    /**
     * If the chosen alternative is absent, the usual departure is confirmed instead. Any other
     * answer string gives the skip message.
     */
    fun confirm(o: Coord.Offer, ans: String): String = when (ans) {
        "earlier" -> f(CS.vOk, hm(o.earlier ?: o.depart))
        "later" -> f(CS.vOk, hm(o.later ?: o.depart))
        "usual" -> f(CS.vOk, hm(o.depart))
        else -> CS.vSkip
    }

    // --- the words, per language ---

    private val skip = listOf(
        "не сегодня", "ne danes", "not today", "heute nicht", "ne danas", "non oggi",
        "отмена", "cancel", "prekliči", "abbrechen", "odustani", "annulla"
    )
    private val earlier = listOf(
        "раньше", "пораньше", "рано", "первый", "первое", "первая",
        "prej", "zgodaj", "zgodneje", "prvi", "prva",
        "earlier", "early", "first",
        "früher", "eher", "erste", "ersten",
        "ranije", "rano", "prima", "presto",
        "primo", "prije"
    )
    private val later = listOf(
        "позже", "попозже", "поздно", "позднее", "второй", "второе", "вторая",
        "pozneje", "kasneje", "kasno", "drugi", "druga",
        "later", "late", "second",
        "später", "zweite", "zweiten",
        "kasnije", "dopo", "tardi", "più tardi",
        "secondo"
    )
    private val usual = listOf(
        "как обычно", "обычно", "как всегда", "običajno", "kot običajno", "kot vedno",
        "as usual", "usual", "as always", "normal",
        "wie immer", "wie gewohnt",
        "kao obično", "uobičajeno",
        "come sempre", "solito", "come al solito"
    )
    private val yes = listOf(
        "да", "ага", "хорошо", "ладно", "ок", "окей", "давай",
        "ja", "da", "v redu", "seveda",
        "yes", "yeah", "ok", "okay", "sure",
        "gut", "jawohl", "može", "dobro",
        "sì", "si", "va bene", "certo"
    )
    private val no = listOf(
        "нет", "не надо", "сейчас",
        "ne", "no", "nope", "nein", "jetzt",
        "sada", "zdaj", "now", "ora", "adesso"
    )
}
