/*
 * Holds every user-facing text for coordinating a departure: the request form, the offer to shift
 * the departure, the reminder, advice during the trip, spoken voice prompts and replies to server
 * answers. Each text is a getter that passes one string per language to l, which picks the entry
 * at L.idx, so the language is chosen again on every read. Many texts are format patterns with %s
 * or %d slots, and all six language versions of a given text keep the same count and order of
 * slots, so one set of arguments fits whichever language is picked.
 */
package si.quanovio.antiguzba

/** Тексты диалога «Согласовать выезд» — по языку приложения (ru, sl, en, de, hr, it). */
object CS {
    /**
     * Position in the argument list is the language, in the order the object's doc gives: ru, sl,
     * en, de, hr, it. For example, index 2 returns the English string. Every property below passes
     * exactly six strings, so an index from 0 to 5 always finds one, while any other index makes
     * the array access throw.
     */
    private fun l(vararg v: String): String = v[L.idx]

    // --- кнопка и форма ---
    val coord       get() = l("Согласовать выезд", "Usklajuj odhod", "Coordinate the departure", "Abfahrt abstimmen", "Usklađuj polazak", "Coordina la partenza")
    /**
     * Explains to the user that the route is sent to about 300 m, not to the house, together with
     * the arrival time, and that the server may propose a shift.
     */
    val coordNote   get() = l("Сервер получит, откуда и куда вы едете, с точностью ≈ 300 м (улица, а не дом), и к какому часу. Иногда он предложит выехать чуть раньше или позже, чтобы у узкого места не было пробки.",
                        "Strežnik prejme, od kod in kam se vozite, na ≈ 300 m natančno (ulica, ne hiša), in do kdaj. Včasih predlaga nekoliko prejšnji ali poznejši odhod, da pri ozkem grlu ne nastane zastoj.",
                        "The server gets where you go from and to, to ≈ 300 m (the street, not the house), and by when. Now and then it asks you to leave a little earlier or later so that no jam forms at the bottleneck.",
                        "Der Server erhält Start und Ziel auf ≈ 300 m genau (Straße, nicht Haus) und die Ankunftszeit. Ab und zu schlägt er vor, etwas früher oder später zu fahren, damit am Engpass kein Stau entsteht.",
                        "Poslužitelj dobiva odakle i kamo putujete, s točnošću ≈ 300 m (ulica, ne kuća), i do kada. Ponekad predloži malo raniji ili kasniji polazak kako se kod uskog grla ne bi stvorila gužva.",
                        "Il server riceve da dove e verso dove vai, con precisione ≈ 300 m (la via, non la casa), e l'ora di arrivo. A volte propone di partire un po' prima o dopo perché al collo di bottiglia non si formi coda.")
    /**
     * Tells the user that coordination needs a code from the Bonus tab; it has no format slots.
     */
    val needCode    get() = l("Нужен код на вкладке «Бонус».", "Potrebna je koda na zavihku »Bonus«.", "Needs a code on the Bonus tab.", "Benötigt einen Code im Tab „Bonus“.", "Potreban je kod na kartici »Bonus«.", "Serve un codice nella scheda «Bonus».")
    /**
     * Start of a sentence about the earliest allowed shift; lateMax continues the same sentence
     * for the latest shift, and min formats the minutes after each part.
     */
    val earlyMax    get() = l("Могу выехать раньше на", "Lahko odidem prej za", "I can leave earlier by", "Ich kann früher fahren um", "Mogu krenuti ranije za", "Posso partire prima di")
    /**
     * Lower-case on purpose in every language, because it continues the sentence begun by
     * earlyMax.
     */
    val lateMax     get() = l("позже на", "pozneje za", "later by", "später um", "kasnije za", "dopo di")
    /**
     * The single %d takes a whole number of minutes, for example 15 gives "15 min" in English.
     * Only the Russian text differs from the others.
     */
    val min         get() = l("%d мин", "%d min", "%d min", "%d min", "%d min", "%d min")

    // --- оффер ---
    val offerTitle  get() = l("🚗 Сдвинуть выезд? → %s к %s", "🚗 Premakniti odhod? → %s do %s", "🚗 Shift the departure? → %s by %s", "🚗 Abfahrt verschieben? → %s bis %s", "🚗 Pomaknuti polazak? → %s do %s", "🚗 Spostare la partenza? → %s per le %s")
    /**
     * Slots are the usual departure time, then the place of the jam, in all six languages.
     */
    val offerText   get() = l("Обычно вы едете в %s. У %s будет пробка.", "Običajno odidete ob %s. Pri %s bo zastoj.", "You usually leave at %s. There will be a jam at %s.", "Sie fahren meist um %s. Bei %s wird es Stau geben.", "Obično krećete u %s. Kod %s bit će gužva.", "Di solito parti alle %s. A %s ci sarà coda.")
    /**
     * The earlier, later and usual buttons of the offer each take one departure time in their
     * single %s.
     */
    val earlierBtn  get() = l("Раньше — в %s", "Prej — ob %s", "Earlier — at %s", "Früher — um %s", "Ranije — u %s", "Prima — alle %s")
    val laterBtn    get() = l("Позже — в %s", "Pozneje — ob %s", "Later — at %s", "Später — um %s", "Kasnije — u %s", "Dopo — alle %s")
    val usualBtn    get() = l("Как обычно — в %s", "Kot običajno — ob %s", "As usual — at %s", "Wie immer — um %s", "Kao obično — u %s", "Come sempre — alle %s")
    /**
     * Declines the offer for the day; it has no slots, unlike the three buttons above it.
     */
    val skipBtn     get() = l("Не сегодня", "Ne danes", "Not today", "Heute nicht", "Ne danas", "Non oggi")

    // --- напоминание ---
    val leaveAt     get() = l("⏰ Выезд в %s → %s", "⏰ Odhod ob %s → %s", "⏰ Leave at %s → %s", "⏰ Abfahrt um %s → %s", "⏰ Polazak u %s → %s", "⏰ Partenza alle %s → %s")
    /**
     * Title and body of the notice shown while GPS watches for the actual departure.
     */
    val watch       get() = l("Слежу за выездом (GPS)", "Spremljam odhod (GPS)", "Watching for the departure (GPS)", "Abfahrt wird erkannt (GPS)", "Pratim polazak (GPS)", "Rilevo la partenza (GPS)")
    val watchText   get() = l("Отмечу, когда вы выедете, и подскажу, если план изменился.", "Zabeležim, ko odidete, in povem, če se je načrt spremenil.", "I'll note when you leave and tell you if the plan changed.", "Ich erkenne die Abfahrt und sage Bescheid, wenn sich der Plan ändert.", "Zabilježit ću kad krenete i javiti ako se plan promijenio.", "Rilevo quando parti e ti avviso se il piano cambia.")

    // --- поездка ---
    val lateTitle   get() = l("🚗 Вы ещё не выехали", "🚗 Še niste odšli", "🚗 You haven't left yet", "🚗 Sie sind noch nicht losgefahren", "🚗 Još niste krenuli", "🚗 Non sei ancora partito")
    val wayTitle    get() = l("🚗 В пути", "🚗 Na poti", "🚗 On the way", "🚗 Unterwegs", "🚗 Na putu", "🚗 In viaggio")
    /**
     * Three %s slots: the planned time that can no longer beat the jam, the place of the jam, and
     * the later time after the jam.
     */
    val lateReplan  get() = l("Выезд в %s уже не успеть до пробки у %s. Лучше выехать позже — в %s, после неё.", "Z odhodom ob %s zastoja pri %s ne prehitite več. Bolje odidite pozneje — ob %s, po njem.", "Leaving at %s no longer beats the jam at %s. Better leave later — at %s, after it.", "Mit der Abfahrt um %s sind Sie nicht mehr vor dem Stau bei %s. Besser später — um %s, danach.", "Polaskom u %s više ne stižete prije gužve kod %s. Bolje krenite kasnije — u %s, nakon nje.", "Partendo alle %s non eviti più la coda a %s. Meglio partire dopo — alle %s, quando è finita.")
    /**
     * Slots are the place of the jam, then the usual departure time shown in brackets.
     */
    val lateNow     get() = l("У %s уже будет пробка. Выезжайте как обычно (%s) и едьте ровно, держите дистанцию.", "Pri %s bo že zastoj. Odidite kot običajno (%s) in vozite enakomerno, z varnostno razdaljo.", "The jam at %s will be there already. Leave as usual (%s), drive steadily and keep your distance.", "Bei %s staut es sich dann schon. Fahren Sie wie immer (%s), gleichmäßig und mit Abstand.", "Kod %s već će biti gužva. Krenite kao obično (%s) i vozite ravnomjerno, s razmakom.", "A %s ci sarà già coda. Parti come sempre (%s), guida regolare e mantieni la distanza.")
    /**
     * One slot, the place of the jam; it urges the user to leave right away.
     */
    val lateGo      get() = l("Ещё успеваете до пробки у %s — выезжайте сейчас.", "Zastoj pri %s še prehitite — odidite zdaj.", "You can still beat the jam at %s — leave now.", "Sie schaffen es noch vor dem Stau bei %s — jetzt losfahren.", "Još stižete prije gužve kod %s — krenite sada.", "Fai ancora in tempo a evitare la coda a %s — parti ora.")
    /**
     * For a departure later than agreed: the place first, then the time of arrival there.
     */
    val steady      get() = l("Вы выехали позже: у %s будете в %s, там уже плотно. Едьте ровно, без перестроений, держите дистанцию — так пробка меньше.", "Odšli ste pozneje: pri %s boste ob %s, tam bo že gosto. Vozite enakomerno, brez menjav pasu, z razdaljo — tako je zastoj manjši.", "You left later: at %s by %s, it will be dense there. Drive steadily, don't change lanes, keep your distance — the jam stays smaller.", "Sie sind später losgefahren: bei %s um %s, dort wird es dicht. Gleichmäßig fahren, nicht die Spur wechseln, Abstand halten — so bleibt der Stau kleiner.", "Krenuli ste kasnije: kod %s ste u %s, tamo će biti gusto. Vozite ravnomjerno, bez mijenjanja traka, s razmakom — gužva je tako manja.", "Sei partito più tardi: a %s alle %s, ci sarà traffico. Guida regolare, senza cambiare corsia, mantieni la distanza: la coda resta più piccola.")
    /**
     * For a departure earlier than agreed: the place, then the time the jam lasts until. The speed
     * of about 90 km/h is fixed inside the text, not a slot.
     */
    val slow        get() = l("Вы выехали раньше договорённого: у %s пробка до %s. Не спешите — ровно, около 90 км/ч, без обгонов.", "Odšli ste prej, kot je bilo dogovorjeno: pri %s je zastoj do %s. Ne hitite — enakomerno, okoli 90 km/h, brez prehitevanja.", "You left earlier than agreed: the jam at %s lasts until %s. No hurry — steadily, about 90 km/h, no overtaking.", "Sie sind früher als vereinbart los: der Stau bei %s dauert bis %s. Keine Eile — gleichmäßig, etwa 90 km/h, nicht überholen.", "Krenuli ste ranije nego dogovoreno: gužva kod %s traje do %s. Ne žurite — ravnomjerno, oko 90 km/h, bez pretjecanja.", "Sei partito prima del previsto: la coda a %s dura fino alle %s. Niente fretta — regolare, circa 90 km/h, senza sorpassi.")
    /**
     * Slots are the place, then a whole-number speed in km/h through %d. A Double or a String
     * passed there would make formatting fail, so use the NoSpeed text below when no speed is at
     * hand.
     */
    val jamNow      get() = l("У %s сейчас пробка (%d км/ч). Едьте ровно, держите дистанцию, без перестроений.", "Pri %s je zdaj zastoj (%d km/h). Vozite enakomerno, z razdaljo, brez menjav pasu.", "There is a jam at %s now (%d km/h). Drive steadily, keep your distance, don't change lanes.", "Bei %s ist jetzt Stau (%d km/h). Gleichmäßig fahren, Abstand halten, nicht die Spur wechseln.", "Kod %s je sada gužva (%d km/h). Vozite ravnomjerno, s razmakom, bez mijenjanja traka.", "A %s ora c'è coda (%d km/h). Guida regolare, mantieni la distanza, non cambiare corsia.")
    /**
     * Same advice as jamNow but with the place alone, for the case without a speed.
     */
    val jamNowNoSpeed get() = l("У %s сейчас пробка. Едьте ровно, держите дистанцию, без перестроений.", "Pri %s je zdaj zastoj. Vozite enakomerno, z razdaljo, brez menjav pasu.", "There is a jam at %s now. Drive steadily, keep your distance, don't change lanes.", "Bei %s ist jetzt Stau. Gleichmäßig fahren, Abstand halten, nicht die Spur wechseln.", "Kod %s je sada gužva. Vozite ravnomjerno, s razmakom, bez mijenjanja traka.", "A %s ora c'è coda. Guida regolare, mantieni la distanza, non cambiare corsia.")
    /**
     * Three slots in this order: the place as %s, the advised speed as %d, and the end time of the
     * jam as %s.
     */
    val slowTo      get() = l("До %s не спешите: около %d км/ч — и будете там после пробки (она до %s).", "Do %s ne hitite: okoli %d km/h — tam boste po zastoju (traja do %s).", "No hurry to %s: about %d km/h and you'll get there after the jam (until %s).", "Keine Eile bis %s: etwa %d km/h, dann sind Sie nach dem Stau dort (bis %s).", "Ne žurite do %s: oko %d km/h — stići ćete nakon gužve (traje do %s).", "Niente fretta fino a %s: circa %d km/h e arrivi dopo la coda (fino alle %s).")
    /**
     * Slots are the place and the expected time of arrival there.
     */
    val dense       get() = l("У %s будете около %s — там будет плотно. Едьте ровно, держите дистанцию.", "Pri %s boste okoli %s — tam bo gosto. Vozite enakomerno, z razdaljo.", "You'll be at %s around %s — it will be dense. Drive steadily, keep your distance.", "Bei %s sind Sie gegen %s — dort wird es dicht. Gleichmäßig fahren, Abstand halten.", "Kod %s ste oko %s — bit će gusto. Vozite ravnomjerno, s razmakom.", "A %s sarai verso le %s — ci sarà traffico. Guida regolare, mantieni la distanza.")

    // --- голосовое меню ---
    val voiceMenu   get() = l("🎤 Голосовое меню", "🎤 Glasovni meni", "🎤 Voice menu", "🎤 Sprachmenü", "🎤 Glasovni izbornik", "🎤 Menu vocale")
    /**
     * Lists the four spoken answers the user can give and says the speech is recognised on the
     * phone or by Google's service and is not sent to the app's server.
     */
    val voiceNote   get() = l("Будильник сам прочитает предложение и выслушает ответ: «раньше», «позже», «как обычно», «не сегодня». Звук распознаётся на телефоне (или сервисом Google, если нет языкового пакета) и к нам не уходит.",
                        "Budilka sama prebere predlog in posluša odgovor: »prej«, »pozneje«, »kot običajno«, »ne danes«. Govor se prepozna na telefonu (ali pri Googlu, če ni jezikovnega paketa) in ne pride k nam.",
                        "The alarm reads the offer and listens: \"earlier\", \"later\", \"as usual\", \"not today\". Speech is recognised on the phone (or by Google without the language pack) and never comes to us.",
                        "Der Wecker liest den Vorschlag vor und hört zu: „früher“, „später“, „wie immer“, „heute nicht“. Die Sprache wird auf dem Telefon erkannt (oder bei Google ohne Sprachpaket) und kommt nicht zu uns.",
                        "Budilica sama pročita prijedlog i sluša odgovor: »ranije«, »kasnije«, »kao obično«, »ne danas«. Govor se prepoznaje na telefonu (ili kod Googlea bez jezičnog paketa) i ne dolazi k nama.",
                        "La sveglia legge la proposta e ascolta: «prima», «dopo», «come sempre», «non oggi». La voce è riconosciuta sul telefono (o da Google senza pacchetto lingua) e non arriva a noi.")
    /**
     * One spoken question is built from parts: the place goes into the first slot, and the second
     * slot takes an option phrase such as vEarlier or vLater filled with a time.
     */
    val vAsk        get() = l("У %s будет пробка. Выехать %s?", "Pri %s bo zastoj. Odidete %s?", "There will be a jam at %s. Leave %s?", "Bei %s gibt es Stau. Abfahrt %s?", "Kod %s bit će gužva. Krenuti %s?", "A %s ci sarà coda. Partire %s?")
    val vEarlier    get() = l("раньше, в %s", "prej, ob %s", "earlier, at %s", "früher, um %s", "ranije, u %s", "prima, alle %s")
    val vLater      get() = l("позже, в %s", "pozneje, ob %s", "later, at %s", "später, um %s", "kasnije, u %s", "dopo, alle %s")
    /**
     * Begins with "or", so it reads as the last part of the question built from vAsk and the
     * phrases above.
     */
    val vUsual      get() = l("или как обычно, в %s", "ali kot običajno, ob %s", "or as usual, at %s", "oder wie immer, um %s", "ili kao obično, u %s", "o come sempre, alle %s")
    /**
     * Spoken confirmation with the chosen departure time; vSkip is the confirmation for declining.
     */
    val vOk         get() = l("Хорошо, выезд в %s.", "V redu, odhod ob %s.", "OK, leaving at %s.", "Gut, Abfahrt um %s.", "U redu, polazak u %s.", "Va bene, partenza alle %s.")
    val vSkip       get() = l("Хорошо, не сегодня.", "V redu, ne danes.", "OK, not today.", "Gut, heute nicht.", "U redu, ne danas.", "Va bene, non oggi.")
    /**
     * Spoken when the answer was not understood; it names only three of the four answers from
     * voiceNote and has no slots.
     */
    val vAgain      get() = l("Не расслышал. Скажите: раньше, позже или как обычно.", "Nisem razumel. Recite: prej, pozneje ali kot običajno.", "I didn't catch that. Say: earlier, later or as usual.", "Nicht verstanden. Sagen Sie: früher, später oder wie immer.", "Nisam razumio. Recite: ranije, kasnije ili kao obično.", "Non ho capito. Dite: prima, dopo o come sempre.")
    /**
     * Shorter spoken question with a single departure time.
     */
    val vLateAsk    get() = l("Выехать в %s?", "Odidete ob %s?", "Leave at %s?", "Abfahrt um %s?", "Krenuti u %s?", "Partire alle %s?")
    /**
     * Label shown while speech is being heard; vAnswer is the label for starting a spoken answer.
     */
    val vListening  get() = l("🎤 Слушаю…", "🎤 Poslušam …", "🎤 Listening…", "🎤 Ich höre …", "🎤 Slušam…", "🎤 Ascolto…")
    val vAnswer     get() = l("🎤 Ответить голосом", "🎤 Odgovori z glasom", "🎤 Answer by voice", "🎤 Per Sprache antworten", "🎤 Odgovori glasom", "🎤 Rispondi a voce")

    // --- ответы сервера ---
    val siriNone     get() = l("Сегодня согласовывать нечего: нет поездки с согласованием в ближайшие часы.",
                         "Danes ni ničesar za usklajevanje: v naslednjih urah ni usklajene vožnje.",
                         "Nothing to coordinate today: no coordinated trip in the next hours.",
                         "Heute nichts abzustimmen: keine abgestimmte Fahrt in den nächsten Stunden.",
                         "Danas nema ništa za usklađivanje: nema usklađene vožnje u sljedećim satima.",
                         "Oggi niente da coordinare: nessun viaggio coordinato nelle prossime ore.")
    /**
     * For the case when no shift is needed; the slot is the usual departure time.
     */
    val siriUsual    get() = l("Сдвиг сегодня не нужен — выезжайте как обычно, в %s.", "Danes premik ni potreben — odidite kot običajno, ob %s.", "No shift needed today — leave as usual, at %s.", "Heute keine Verschiebung nötig — fahren Sie wie immer, um %s.", "Danas pomak nije potreban — krenite kao obično, u %s.", "Oggi nessuno spostamento — parti come sempre, alle %s.")
    /**
     * For the case when the option the user asked for is not among those offered today.
     */
    val siriNoOption get() = l("Такого варианта сегодня нет.", "Te možnosti danes ni.", "That option isn't offered today.", "Diese Möglichkeit gibt es heute nicht.", "Te mogućnosti danas nema.", "Questa opzione oggi non c'è.")
    /**
     * For the case when the server cannot be reached; it points the user back to the app.
     */
    val siriError    get() = l("Не получилось связаться с сервером. Попробуйте в приложении.", "Strežnik ni dosegljiv. Poskusite v aplikaciji.", "Couldn't reach the server. Try in the app.", "Server nicht erreichbar. Bitte in der App versuchen.", "Poslužitelj nije dostupan. Pokušajte u aplikaciji.", "Server non raggiungibile. Prova nell'app.")

    // --- прочее ---
    val okAt      get() = l("Хорошо — в %s",  "V redu — ob %s",  "OK — at %s",  "Gut — um %s",  "U redu — u %s",  "Va bene — alle %s")
    /**
     * Button label for leaving at once; it has no slots.
     */
    val goNowBtn  get() = l("Еду сейчас",     "Grem zdaj",       "Going now",   "Fahre jetzt",  "Krećem sada",    "Parto ora")
    /**
     * Thank-you text with no slots; it is the last entry in the object.
     */
    val thanks    get() = l("Спасибо! Вы помогаете не создавать пробку.",
                      "Hvala! Pomagate preprečiti zastoj.",
                      "Thank you! You help to keep the jam away.",
                      "Danke! Sie helfen, den Stau zu vermeiden.",
                      "Hvala! Pomažete spriječiti gužvu.",
                      "Grazie! Aiuti a evitare la coda.")
}
