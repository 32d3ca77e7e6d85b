/*
 * Builds spoken departure reminders, choosing every phrase by the language code in L.current and
 * falling back to English for any code it does not list. leaveSoon and leaveNow build a sentence
 * from separate pieces: a destination from dest, an arrival time from by, a travel duration from
 * onTheWay and, for leaveSoon, a countdown from inMinutes. Each piece reads L.current on its own,
 * so the language should stay the same while one sentence is built. Saved names that match the
 * home or work sets get fixed phrases, and the plural helpers pick the noun form for each count.
 */
package si.quanovio.antiguzba

// Spoken departure reminders, phrased in the current UI language
object Speech {
  // saved place names that get a proper phrase instead of the raw name
  private val HOME = setOf("Home", "Dom", "Zuhause", "Дом", "Casa")
  private val WORK = setOf("Work", "Arbeit", "Posao", "Služba", "Работа", "Lavoro")
  /**
   * Matching is exact after trimming, so case matters: "Home" gives 1, while "home" gives 0 and
   * becomes "to home" in English.
   */
  private fun kind(n: String) = when (n.trim()) { in HOME -> 1; in WORK -> 2; else -> 0 }
  // destination phrase in the current language
  fun dest(name: String): String {
    val n = name.trim()
    val k = kind(n)
    return when (L.current) {
      "ru" -> when (k) { 1 -> "домой"; 2 -> "на работу"; else -> "в $n" }
      "hr" -> when (k) { 1 -> "kući"; 2 -> "na posao"; else -> "do $n" }
      "sl" -> when (k) { 1 -> "domov"; 2 -> "v službo"; else -> "do $n" }
      "de" -> when (k) { 1 -> "nach Hause"; 2 -> "zur Arbeit"; else -> "nach $n" }
      "it" -> when (k) { 1 -> "a casa"; 2 -> "al lavoro"; else -> "a $n" }
      else -> when (k) { 1 -> "home"; 2 -> "to work"; else -> "to $n" }
    }
  }
  // arrival time the way each language says it
  fun by(minOfDay: Int): String {
    // Hours wrap into 0..23 and minutes are zero-padded for the colon forms, e.g. 1508 gives h =
    // 25 % 24 = 1 and m = 8, so English says "by 1:08".
    val h = (minOfDay / 60 % 24 + 24) % 24
    val m = (minOfDay % 60 + 60) % 60
    val mm = "$m".padStart(2, '0')
    return when (L.current) {
      "ru" -> if (m == 0) "к ${h} ${hoursRuDat(h)}" else "к ${h}:${mm}"
      "sl" -> if (m == 0) "do $h. ure" else "do $h.$mm"
      "de" -> if (m == 0) "bis $h Uhr" else "bis $h Uhr $m"
      "hr" -> if (m == 0) "do $h sati" else "do $h i $m"
      "it" -> if (m == 0) "entro le $h" else "entro le $h e $m"
      else -> if (m == 0) "by $h o'clock" else "by $h:$mm"
    }
  }
  /**
   * Dative form after "к": 1 and 21 take "часу", while 11 and the other hours take "часам".
   */
  private fun hoursRuDat(h: Int) = if (h % 10 == 1 && h % 100 != 11) "часу" else "часам"
  private fun inMinutes(n: Int): String = when (L.current) {
    "ru" -> "через $n ${ruPlural(n, "минуту", "минуты", "минут")}"
    "sl" -> "čez $n ${slPlural(n, "minuto", "minuti", "minute", "minut")}"
    "de" -> "in $n ${if (n == 1) "Minute" else "Minuten"}"
    "hr" -> "za $n ${hrPlural(n, "minutu", "minute", "minuta")}"
    "it" -> "tra $n ${if (n == 1) "minuto" else "minuti"}"
    else -> "in $n ${if (n == 1) "minute" else "minutes"}"
  }
  private fun onTheWay(n: Int): String = when (L.current) {
    "ru" -> "В пути около $n ${ruPlural(n, "минуты", "минут", "минут")}."
    "sl" -> "Vožnja traja približno $n ${slPlural(n, "minuto", "minuti", "minute", "minut")}."
    "de" -> "Die Fahrt dauert etwa $n ${if (n == 1) "Minute" else "Minuten"}."
    "hr" -> "Vožnja traje oko $n ${hrPlural(n, "minutu", "minute", "minuta")}."
    "it" -> "Il viaggio dura circa $n ${if (n == 1) "minuto" else "minuti"}."
    else -> "About $n ${if (n == 1) "minute" else "minutes"} on the way."
  }
  // e.g. "Leave for home in 5 minutes to be there by 17:08. About 7 minutes on the way."
  fun leaveSoon(inMin: Int, place: String, arriveMin: Int, travelMin: Int): String {
    val d = dest(place)
    val b = by(arriveMin)
    val w = onTheWay(travelMin)
    val i = inMinutes(inMin)
    // In Russian, Slovenian, Croatian and Italian the countdown opens the sentence, so its first
    // letter is capitalized. The English branch turns the dest output into a "for" phrase, e.g.
    // "to work" becomes "for work". It depends on dest returning exactly "home" or a phrase that
    // starts with "to ".
    return when (L.current) {
      "ru" -> "${i.replaceFirstChar { it.uppercase() }} выезжайте $d, чтобы успеть $b. $w"
      "sl" -> "${i.replaceFirstChar { it.uppercase() }} se odpravite $d, da boste tam $b. $w"
      "de" -> "Fahren Sie $i $d los, um $b da zu sein. $w"
      "hr" -> "${i.replaceFirstChar { it.uppercase() }} krenite $d da stignete $b. $w"
      "it" -> "${i.replaceFirstChar { it.uppercase() }} parti per andare $d, per arrivare $b. $w"
      else -> "Leave ${if (d == "home") "for home" else "for ${d.removePrefix("to ")}"} $i to be there $b. $w"
    }
  }
  // the same reminder for leaving right away
  fun leaveNow(place: String, arriveMin: Int, travelMin: Int): String {
    val d = dest(place)
    val b = by(arriveMin)
    val w = onTheWay(travelMin)
    return when (L.current) {
      "ru" -> "Пора выезжать $d, чтобы успеть $b. $w"
      "sl" -> "Čas je, da se odpravite $d, da boste tam $b. $w"
      "de" -> "Zeit, $d loszufahren, um $b da zu sein. $w"
      "hr" -> "Vrijeme je da krenete $d da stignete $b. $w"
      "it" -> "È ora di partire per andare $d, per arrivare $b. $w"
      else -> "Time to leave ${if (d == "home") "for home" else "for ${d.removePrefix("to ")}"} to be there $b. $w"
    }
  }
  // Russian plural forms: one, few (2–4), many
  private fun ruPlural(n: Int, one: String, few: String, many: String): String {
    val m100 = n % 100
    val m10 = n % 10
    return when {
      // The teens are checked before the last digit, so 11 and 112 take many, 21 takes one and 22
      // takes few.
      m100 in 11..14 -> many
      m10 == 1 -> one
      m10 in 2..4 -> few
      else -> many
    }
  }
  // Slovenian plural forms by the last two digits: singular, dual, 3–4, the rest
  private fun slPlural(n: Int, one: String, two: String, few: String, many: String) = when (n % 100) {
    // Only the last two digits count, so 101 takes the singular and 102 the dual, while 11 falls
    // through to the rest.
    1 -> one
    2 -> two
    3, 4 -> few
    else -> many
  }

  // Croatian plural follows the same rule as Russian
  private fun hrPlural(n: Int, one: String, few: String, many: String) = ruPlural(n, one, few, many)
}
