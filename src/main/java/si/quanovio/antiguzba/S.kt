/*
 * Supplies the app's user-facing texts in six translations, each exposed as a read-only property
 * of the singleton S. Each getter passes its six variants to the private helper l, which returns
 * the argument at position L.idx. Plain labels are returned ready to show. Properties containing
 * %d, %s or %.0f are format patterns that callers fill in, and their placeholders appear in the
 * same order in all six variants, so one argument list works for any variant. consent differs from
 * the rest by returning a list of four paragraphs instead of one string.
 */
package si.quanovio.antiguzba

/** Локализованные строки интерфейса (ru/sl/en/de/hr/it). */
object S {
    // Язык берётся при каждом обращении, чтобы смена языка сразу меняла тексты.
    private fun l(vararg v: String) = v[L.idx]

    /**
     * The six arguments must follow the order named in the doc comment above the object: ru, sl,
     * en, de, hr, it. l indexes a plain vararg array, so a getter given fewer than six strings
     * still compiles. Reading it with a larger index then throws ArrayIndexOutOfBoundsException,
     * and so does any L.idx outside 0..5.
     */
    val tabMap: String
        get() = l("Карта", "Zemljevid", "Map", "Karte", "Karta", "Mappa")
    /**
     * Five variants are identical, but all six are still listed because l picks by position.
     * Dropping the duplicates would make indexes past the shortened list throw.
     */
    val tabBonus: String
        get() = l("Бонус", "Bonus", "Bonus", "Bonus", "Bonus", "Bonus")

    /**
     * The trailing ellipsis is the single character "…", not three dots, and it is kept that way
     * in every variant.
     */
    val loading: String
        get() = l("Загрузка…", "Nalaganje…", "Loading…", "Laden…", "Učitavanje…", "Caricamento…")
    /**
     * This text carries no placeholder, so no error detail or status is substituted into it here.
     */
    val failed: String
        get() = l(
            "Нет связи с сервером",
            "Ni povezave s strežnikom",
            "No connection to the server",
            "Keine Verbindung zum Server",
            "Nema veze s poslužiteljem",
            "Nessuna connessione al server"
        )
    /**
     * The German variant "Erneut" is shorter than the others, so a button sized for it does not
     * hold for the rest.
     */
    val retry: String
        get() = l("Повторить", "Poskusi znova", "Retry", "Erneut", "Ponovi", "Riprova")
    /**
     * now and plus30 are lowercase fragments without placeholders. The 30-minute figure in plus30
     * is fixed in the wording of all six variants and is not taken from a parameter.
     */
    val now: String
        get() = l("сейчас", "zdaj", "now", "jetzt", "sada", "ora")
    val plus30: String
        get() = l("через 30 мин", "čez 30 min", "in 30 min", "in 30 min", "za 30 min", "tra 30 min")
    /**
     * This is a lowercase fragment with no placeholder, so any time shown next to it has to be
     * joined on by the caller.
     */
    val updated: String
        get() = l("обновлено", "posodobljeno", "updated", "aktualisiert", "ažurirano", "aggiornato")

    /**
     * The unit km/h is written into each variant. A different unit would need all six strings
     * edited together.
     */
    val legendTitle: String
        get() = l(
            "Скорость потока, км/ч",
            "Hitrost prometa, km/h",
            "Traffic speed, km/h",
            "Verkehrsgeschwindigkeit, km/h",
            "Brzina prometa, km/h",
            "Velocità del traffico, km/h"
        )
    /**
     * It is lowercase like now and updated, so it reads as a fragment rather than a sentence.
     */
    val noData: String
        get() = l("нет данных", "ni podatkov", "no data", "keine Daten", "nema podataka", "nessun dato")
    /**
     * The count of two neighbouring counters is literal text in every variant, not a %d
     * placeholder.
     */
    val estimate: String
        get() = l(
            "оценка по 2 соседним счётчикам",
            "ocena po 2 sosednjih števcih",
            "estimate by 2 neighbouring counters",
            "Schätzung aus 2 Nachbarzählstellen",
            "procjena prema 2 susjedna brojača",
            "stima da 2 contatori vicini"
        )
    /**
     * byTomTom uses the "by a ... point" phrasing, while ttPoint further down is the bare noun for
     * the same kind of point. The two are not interchangeable.
     */
    val byTomTom: String
        get() = l(
            "по точке TomTom",
            "po točki TomTom",
            "by a TomTom point",
            "nach TomTom-Punkt",
            "prema točki TomTom",
            "da un punto TomTom"
        )
    val ttPoint: String
        get() = l("точка TomTom", "točka TomTom", "TomTom point", "TomTom-Punkt", "točka TomTom", "punto TomTom")
    /**
     * The 50 km figure is fixed inside each string. Nothing in this object ties it to a distance
     * computed elsewhere.
     */
    val radius: String
        get() = l(
            "50 км вокруг вас",
            "50 km okoli vas",
            "50 km around you",
            "50 km um Sie",
            "50 km oko vas",
            "50 km intorno a te"
        )
    /**
     * setPoint, fitRoute, sim and simStop each begin with the same symbol in all six variants. The
     * icon stays constant while only the word changes.
     */
    val setPoint: String
        get() = l("📍 Точка", "📍 Točka", "📍 Point", "📍 Punkt", "📍 Točka", "📍 Punto")
    val fitRoute: String
        get() = l("⤢ Маршрут", "⤢ Pot", "⤢ Route", "⤢ Route", "⤢ Ruta", "⤢ Percorso")
    /**
     * sim and simStop form a pair of button labels, "▶" for start and "■" for stop.
     */
    val sim: String
        get() = l("▶ Симуляция", "▶ Simulacija", "▶ Simulation", "▶ Simulation", "▶ Simulacija", "▶ Simulazione")
    val simStop: String
        get() = l("■ Стоп", "■ Ustavi", "■ Stop", "■ Stopp", "■ Stani", "■ Stop")
    /**
     * This is the action label. The longer placeHint below explains the crosshair method that goes
     * with it.
     */
    val placeHere: String
        get() = l(
            "Поставить точку здесь",
            "Postavi točko tukaj",
            "Put the point here",
            "Punkt hier setzen",
            "Postavi točku ovdje",
            "Metti il punto qui"
        )
    /**
     * The hint describes moving the map under a fixed cross rather than tapping a spot, and each
     * translation keeps that meaning.
     */
    val placeHint: String
        get() = l(
            "Передвиньте карту, чтобы крестик был на точке",
            "Premaknite zemljevid, da bo križec na točki",
            "Move the map so that the cross is on the point",
            "Karte verschieben, bis das Kreuz auf dem Punkt ist",
            "Pomaknite kartu tako da križić bude na točki",
            "Sposta la mappa finché la croce è sul punto"
        )
    /**
     * This is a title, while placeName just below is a lowercase field label.
     */
    val placeTitle: String
        get() = l("Точка поездки", "Točka vožnje", "Point of a trip", "Punkt einer Fahrt", "Točka vožnje", "Punto di un viaggio")
    val placeName: String
        get() = l("подпись", "oznaka", "label", "Bezeichnung", "oznaka", "etichetta")
    /**
     * home and work are capitalised names. The lowercase forms quoted inside noRoutes are separate
     * literals and do not come from these properties.
     */
    val home: String
        get() = l("Дом", "Dom", "Home", "Zuhause", "Dom", "Casa")
    val work: String
        get() = l("Работа", "Služba", "Work", "Arbeit", "Posao", "Lavoro")
    /**
     * It holds no placeholder. The chosen time is shown beside it, not formatted into it.
     */
    val arriveBy: String
        get() = l("Время прибытия", "Čas prihoda", "Arrival time", "Ankunftszeit", "Vrijeme dolaska", "Orario di arrivo")
    /**
     * weekdays and everyday are the two alternatives for a regular trip. weekdays uses an en dash
     * between the day abbreviations.
     */
    val weekdays: String
        get() = l("Пн–Пт", "pon–pet", "Mon–Fri", "Mo–Fr", "pon–pet", "lun–ven")
    val everyday: String
        get() = l("каждый день", "vsak dan", "every day", "täglich", "svaki dan", "ogni giorno")
    /**
     * save and remove are short button words. remove is unrelated to delete further down, which is
     * the full erase-all-data action.
     */
    val save: String
        get() = l("Сохранить", "Shrani", "Save", "Speichern", "Spremi", "Salva")
    val remove: String
        get() = l("Удалить", "Izbriši", "Delete", "Löschen", "Obriši", "Elimina")
    /**
     * regular and once are the two mutually labelled modes of a trip point.
     */
    val regular: String
        get() = l("Регулярно", "Redno", "Regular", "Regelmäßig", "Redovito", "Abituale")
    val once: String
        get() = l("Разово", "Enkratno", "One-time", "Einmalig", "Jednokratno", "Una volta")
    /**
     * today, tomorrow and pickDate are the date choices offered for a one-time trip. pickDate
     * keeps a space before the ellipsis in the sl and de variants.
     */
    val today: String
        get() = l("сегодня", "danes", "today", "heute", "danas", "oggi")
    val tomorrow: String
        get() = l("завтра", "jutri", "tomorrow", "morgen", "sutra", "domani")
    val pickDate: String
        get() = l("📅 дата…", "📅 datum …", "📅 date…", "📅 Datum …", "📅 datum…", "📅 data…")
    /**
     * The alarm-clock emoji prefixes this label in all six variants, matching alarmTitle and
     * alarmSoon.
     */
    val alarm: String
        get() = l(
            "⏰ Будильник перед выездом",
            "⏰ Budilka pred odhodom",
            "⏰ Alarm before leaving",
            "⏰ Wecker vor der Abfahrt",
            "⏰ Budilica prije polaska",
            "⏰ Sveglia prima della partenza"
        )
    /**
     * atLeave is the zero-minute case, and before is the pattern for a positive lead time. before
     * takes one integer, so 15 gives "за 15 мин" in ru or "15 min before" in en.
     */
    val atLeave: String
        get() = l("в момент выезда", "ob odhodu", "at leaving", "zur Abfahrt", "pri polasku", "alla partenza")
    val before: String
        get() = l("за %d мин", "%d min prej", "%d min before", "%d min vorher", "%d min prije", "%d min prima")
    /**
     * repeat is the label and noRepeat is its "no" option. Neither takes an argument.
     */
    val repeat: String
        get() = l("повтор", "ponovi", "repeat", "wiederholen", "ponovi", "ripeti")
    val noRepeat: String
        get() = l("нет", "ne", "no", "nein", "ne", "no")
    /**
     * This takes one integer. The en, de, hr and it variants read as "every N min", while the ru
     * and sl variants read as "in N min", but the placeholder is the same single %d.
     */
    val everyMin: String
        get() = l("через %d мин", "čez %d min", "every %d min", "alle %d min", "svakih %d min", "ogni %d min")
    /**
     * Each argument is one string joined from two literals with +. If a + were lost, the two
     * halves would become separate varargs, shifting every later variant by one position. The
     * quoted button name in each variant matches the corresponding stopBtn text, so changing
     * stopBtn means editing this note as well.
     */
    val alarmNote: String
        get() = l(
            "Время выезда — по прогнозу, будильник сдвигается, пока приложение открыто. " +
                "Повтор — до времени прибытия или до «Выезжаю».",
            "Čas odhoda je po napovedi, budilka se premakne, dokler je aplikacija odprta. " +
                "Ponavlja se do časa prihoda ali do »Odhajam«.",
            "The time to leave follows the forecast; the alarm moves while the app is open. " +
                "It repeats until the arrival time or “I'm leaving”.",
            "Die Abfahrtszeit folgt der Prognose; der Wecker verschiebt sich, solange die App offen ist. " +
                "Er wiederholt bis zur Ankunftszeit oder „Ich fahre“.",
            "Vrijeme polaska prema prognozi; budilica se pomiče dok je aplikacija otvorena. " +
                "Ponavlja se do vremena dolaska ili do »Krećem«.",
            "L'ora di partenza segue la previsione; la sveglia si sposta finché l'app è aperta. " +
                "Si ripete fino all'arrivo o a «Parto»."
        )
    /**
     * toClock, toCalendar and fromCalendar are action labels with emoji prefixes. fromCalendar is
     * the one that opens the calendar picker texts below.
     */
    val toClock: String
        get() = l("⏰ В Часы", "⏰ V Uro", "⏰ To Clock", "⏰ In die Uhr", "⏰ U Sat", "⏰ In Orologio")
    val toCalendar: String
        get() = l("📅 В календарь", "📅 V koledar", "📅 To calendar", "📅 In den Kalender", "📅 U kalendar", "📅 Nel calendario")
    val fromCalendar: String
        get() = l(
            "📅 Из календаря",
            "📅 Iz koledarja",
            "📅 From calendar",
            "📅 Aus dem Kalender",
            "📅 Iz kalendara",
            "📅 Dal calendario"
        )
    /**
     * This takes one %s, a time text inserted after the verb. For example, the en variant with
     * "07:40" reads "In the standard Clock — leaving at 07:40 by today's data ...". Each variant
     * is joined from two literals, as with alarmNote.
     */
    val clockNote: String
        get() = l(
            "В стандартных Часах — время выезда %s по сегодняшним данным " +
                "(пробки не учитываются), повтор — по настройке Часов.",
            "V standardni Uri — čas odhoda %s po današnjih podatkih " +
                "(brez zastojev), ponavljanje po nastavitvi Ure.",
            "In the standard Clock — leaving at %s by today's data " +
                "(no traffic later), the snooze as set in Clock.",
            "In der Standard-Uhr — Abfahrt %s nach heutigen Daten " +
                "(ohne spätere Staus), Schlummern wie in der Uhr eingestellt.",
            "U standardnom Satu — polazak u %s prema današnjim podacima " +
                "(bez kasnijih gužvi), odgoda prema postavkama Sata.",
            "Nell'Orologio standard — partenza alle %s secondo i dati di oggi " +
                "(senza traffico futuro), la ripetizione come impostata nell'Orologio."
        )
    /**
     * This carries no placeholder, so the missing kind of app is never named in it.
     */
    val noApp: String
        get() = l(
            "Нет подходящего приложения",
            "Ni ustrezne aplikacije",
            "No app for this",
            "Keine passende App",
            "Nema odgovarajuće aplikacije",
            "Nessuna app adatta"
        )
    /**
     * The 14-day span is literal text in each variant, not a parameter.
     */
    val calTitle: String
        get() = l(
            "События календаря, 14 дней",
            "Dogodki koledarja, 14 dni",
            "Calendar events, 14 days",
            "Kalendertermine, 14 Tage",
            "Događaji kalendara, 14 dana",
            "Eventi del calendario, 14 giorni"
        )
    /**
     * calNone and calDenied separate two empty results: no events, and no permission to read them.
     */
    val calNone: String
        get() = l("Событий нет", "Ni dogodkov", "No events", "Keine Termine", "Nema događaja", "Nessun evento")
    val calDenied: String
        get() = l(
            "Нет доступа к календарю",
            "Ni dostopa do koledarja",
            "No access to the calendar",
            "Kein Zugriff auf den Kalender",
            "Nema pristupa kalendaru",
            "Nessun accesso al calendario"
        )
    /**
     * This is a two-part literal per variant, so the same + rule as in alarmNote applies.
     */
    val calPrivacy: String
        get() = l(
            "Календарь читается только на телефоне; адрес события никуда не " +
                "отправляется — точку ставите на карте сами.",
            "Koledar se bere le v telefonu; naslov dogodka se ne pošilja nikamor " +
                "— točko postavite na zemljevidu sami.",
            "The calendar is read on the phone only; the event's address is not " +
                "sent anywhere — you put the point on the map.",
            "Der Kalender wird nur auf dem Telefon gelesen; die Adresse wird " +
                "nirgends hingeschickt — den Punkt setzen Sie auf der Karte.",
            "Kalendar se čita samo na telefonu; adresa događaja nikamo se ne šalje " +
                "— točku postavljate na karti sami.",
            "Il calendario è letto solo sul telefono; l'indirizzo non viene " +
                "inviato — il punto lo metti tu sulla mappa."
        )
    /**
     * The arguments are written three per line, but the positional order is unchanged: ru, sl, en,
     * then de, hr, it. It takes one %s for the place text.
     */
    val calPlace: String
        get() = l(
            "Место события: %s", "Kraj dogodka: %s", "Event place: %s",
            "Ort des Termins: %s", "Mjesto događaja: %s", "Luogo dell'evento: %s"
        )
    /**
     * Order of arguments is %s for the leave time, then %d for minutes. With "07:40" and 25, the
     * en variant gives "Leave at 07:40 (≈ 25 min on the way by antiguzba)".
     */
    val calLeave: String
        get() = l(
            "Выезд в %s (в пути ≈ %d мин по данным antiguzba)",
            "Odhod ob %s (na poti ≈ %d min po podatkih antiguzba)",
            "Leave at %s (≈ %d min on the way by antiguzba)",
            "Abfahrt %s (≈ %d min unterwegs laut antiguzba)",
            "Polazak u %s (na putu ≈ %d min prema antiguzba)",
            "Partenza alle %s (≈ %d min di viaggio secondo antiguzba)"
        )
    /**
     * This takes two %s arguments: the destination label first and the arrival time second. With
     * "Work" and "08:30" the en variant reads "⏰ Time to leave → Work by 08:30".
     */
    val alarmTitle: String
        get() = l(
            "⏰ Пора выезжать → %s к %s",
            "⏰ Čas za odhod → %s do %s",
            "⏰ Time to leave → %s by %s",
            "⏰ Zeit zu fahren → %s bis %s",
            "⏰ Vrijeme za polazak → %s do %s",
            "⏰ È ora di partire → %s per le %s"
        )
    /**
     * The integer minutes come first, then the two strings, as in alarmTitle. With 10, "Work" and
     * "08:30" the en variant gives "⏰ Leave in 10 min → Work by 08:30".
     */
    val alarmSoon: String
        get() = l("⏰ Через %d мин выезд → %s к %s", "⏰ Čez %d min odhod → %s do %s",
            "⏰ Leave in %d min → %s by %s", "⏰ In %d min losfahren → %s bis %s",
            "⏰ Za %d min polazak → %s do %s", "⏰ Partenza tra %d min → %s per le %s")
    /**
     * The order is %s, then %d, identical to calLeave, but joined with a middle dot instead of
     * brackets.
     */
    val alarmText: String
        get() = l(
            "выезд в %s · в пути ≈ %d мин",
            "odhod ob %s · na poti ≈ %d min",
            "leave at %s · ≈ %d min on the way",
            "Abfahrt %s · ≈ %d min unterwegs",
            "polazak u %s · na putu ≈ %d min",
            "partenza alle %s · ≈ %d min di viaggio"
        )
    /**
     * This takes one integer for the snooze length. For example, 5 gives "Again in 5 min" in en.
     */
    val snoozeBtn: String
        get() = l(
            "Повторить через %d мин",
            "Ponovi čez %d min",
            "Again in %d min",
            "In %d min wieder",
            "Ponovi za %d min",
            "Di nuovo tra %d min"
        )
    /**
     * The variants are quoted verbatim inside alarmNote, so the two must be kept in step.
     */
    val stopBtn: String
        get() = l("Выезжаю", "Odhajam", "I'm leaving", "Ich fahre", "Krećem", "Parto")
    /**
     * It holds no placeholder and is the text while no position is known yet.
     */
    val noPos: String
        get() = l(
            "Жду GPS… (разрешите доступ к местоположению)",
            "Čakam GPS … (dovolite dostop do lokacije)",
            "Waiting for GPS… (allow access to location)",
            "Warte auf GPS … (Standortzugriff erlauben)",
            "Čekam GPS… (dopustite pristup lokaciji)",
            "In attesa del GPS… (consenti l'accesso alla posizione)"
        )
    /**
     * Four arguments go in the order leave time, destination, arrival time, minutes. With "07:40",
     * "Work", "08:30" and 50, the en variant gives "Leave at 07:40 → Work by 08:30 · ≈ 50 min on
     * the way".
     */
    val leaveIn: String
        get() = l(
            "Выезд в %s → %s к %s · в пути ≈ %d мин",
            "Odhod ob %s → %s do %s · na poti ≈ %d min",
            "Leave at %s → %s by %s · ≈ %d min on the way",
            "Abfahrt %s → %s bis %s · ≈ %d min unterwegs",
            "Polazak u %s → %s do %s · na putu ≈ %d min",
            "Partenza alle %s → %s per le %s · ≈ %d min di viaggio"
        )
    /**
     * This is the same as leaveIn without the leave time, so it takes three arguments:
     * destination, arrival time, minutes. The opening words are uppercase in all six variants.
     */
    val leaveNow: String
        get() = l(
            "ПОРА ВЫЕЗЖАТЬ → %s к %s · в пути ≈ %d мин",
            "ČAS ZA ODHOD → %s do %s · na poti ≈ %d min",
            "TIME TO LEAVE → %s by %s · ≈ %d min on the way",
            "ZEIT ZU FAHREN → %s bis %s · ≈ %d min unterwegs",
            "VRIJEME JE ZA POLAZAK → %s do %s · na putu ≈ %d min",
            "È ORA DI PARTIRE → %s per le %s · ≈ %d min di viaggio"
        )
    /**
     * This takes two %s: the target time first, then the expected arrival. With "08:30" and
     * "08:45" the en variant gives "You cannot make it by 08:30: arrival ≈ 08:45".
     */
    val late: String
        get() = l(
            "Уже не успеть к %s: приезд ≈ %s",
            "Do %s ne boste prišli: prihod ≈ %s",
            "You cannot make it by %s: arrival ≈ %s",
            "Bis %s nicht mehr zu schaffen: Ankunft ≈ %s",
            "Do %s ne stižete: dolazak ≈ %s",
            "Non ce la fai per le %s: arrivo ≈ %s"
        )
    /**
     * Two integers surround two strings here: minutes until leaving, destination, arrival time,
     * minutes on the way. These texts are full sentences ending in periods, unlike the
     * arrow-and-dot forms of leaveIn.
     */
    val sayLeaveSoon: String
        get() = l(
            "Через %d минут выезжайте: %s к %s. В пути около %d минут.",
            "Čez %d minut odpeljite: %s do %s. Na poti okoli %d minut.",
            "Leave in %d minutes: %s by %s. About %d minutes on the way.",
            "In %d Minuten losfahren: %s bis %s. Etwa %d Minuten unterwegs.",
            "Za %d minuta krenite: %s do %s. Na putu oko %d minuta.",
            "Parti tra %d minuti: %s per le %s. Circa %d minuti di viaggio."
        )
    /**
     * This is sayLeaveSoon without the leading minutes, so it takes %s, %s, %d.
     */
    val sayLeave: String
        get() = l(
            "Пора выезжать: %s к %s. В пути около %d минут.",
            "Čas je za odhod: %s do %s. Na poti okoli %d minut.",
            "Time to leave: %s by %s. About %d minutes on the way.",
            "Zeit loszufahren: %s bis %s. Etwa %d Minuten unterwegs.",
            "Vrijeme je za polazak: %s do %s. Na putu oko %d minuta.",
            "È ora di partire: %s per le %s. Circa %d minuti di viaggio."
        )

    /**
     * speedNow and speed share the en and ru wording but differ in de ("Tempo" against
     * "Geschwindigkeit"), so they are distinct properties and cannot be merged.
     */
    val speedNow: String
        get() = l("скорость", "hitrost", "speed", "Tempo", "brzina", "velocità")
    /**
     * This is a lowercase caption, paired with speedNow and arrive as short labels.
     */
    val speedRec: String
        get() = l("рекомендуем", "priporočamo", "recommended", "empfohlen", "preporučeno", "consigliata")
    val arrive: String
        get() = l("прибытие", "prihod", "arrival", "Ankunft", "dolazak", "arrivo")
    /**
     * limitSign is the abbreviated form in ru ("огр."), while limit further down is a different
     * word in most variants.
     */
    val limitSign: String
        get() = l("огр.", "omejitev", "limit", "Limit", "ograničenje", "limite")
    /**
     * It is lowercase and has no placeholder, so no distance is substituted into it.
     */
    val jamAhead: String
        get() = l("затор впереди", "zastoj spredaj", "jam ahead", "Stau voraus", "gužva ispred", "coda più avanti")
    /**
     * %.0f needs a floating-point argument, and an Int there makes String.format throw
     * IllegalFormatConversionException. The value is rounded to no decimals, so a road name and
     * 12.6 give "via A1, 13 km" in en.
     */
    val via: String
        get() = l(
            "по %s, %.0f км", "po %s, %.0f km", "via %s, %.0f km",
            "über %s, %.0f km", "preko %s, %.0f km", "via %s, %.0f km"
        )
    /**
     * This is the alternative to via for a route off the motorway. It has no placeholder.
     */
    val direct: String
        get() = l(
            "без автомагистрали", "brez avtoceste", "without the motorway", "ohne Autobahn",
            "bez autoceste", "senza autostrada"
        )
    /**
     * speed, flow, vph, limit and at are short captions. vph is the vehicles-per-hour unit
     * abbreviation.
     */
    val speed: String
        get() = l("скорость", "hitrost", "speed", "Geschwindigkeit", "brzina", "velocità")
    val flow: String
        get() = l("поток", "promet", "flow", "Verkehr", "promet", "flusso")
    val vph: String
        get() = l("авт/ч", "vozil/h", "veh/h", "Fz/h", "voz/h", "veic/h")
    /**
     * In de this reads "erlaubt", not "Limit" as in limitSign, so the two cannot substitute for
     * each other.
     */
    val limit: String
        get() = l("допустимая", "dovoljena", "limit", "erlaubt", "dopušteno", "limite")
    /**
     * Despite its name, its text is the word for data in each variant.
     */
    val at: String
        get() = l("данные", "podatki", "data", "Daten", "podaci", "dati")

    /**
     * It names the language picker and follows the same positional order as every other property.
     */
    val language: String
        get() = l("Язык", "Jezik", "Language", "Sprache", "Jezik", "Lingua")

    /**
     * bonusTitle and intro open the bonus tab. intro is built from two literals per variant.
     */
    val bonusTitle: String
        get() = l(
            "Бонус и мой код",
            "Bonus in moja koda",
            "Bonus and my code",
            "Bonus und mein Code",
            "Bonus i moj kod",
            "Bonus e il mio codice"
        )
    val intro: String
        get() = l(
            "Бонусная программа: приложение считает ваши поездки, по коду (QR) " +
                "вы получаете бонус. Регистрации нет — ни имени, ни телефона, ни e-mail.",
            "Bonusni program: aplikacija šteje vaše vožnje, s kodo (QR) prejmete " +
                "bonus. Registracije ni — ne ime, ne telefon, ne e-pošta.",
            "Bonus programme: the app counts your trips, with the code (QR) you " +
                "get the bonus. No registration — no name, phone or e-mail.",
            "Bonusprogramm: Die App zählt Ihre Fahrten, mit dem Code (QR) erhalten " +
                "Sie den Bonus. Keine Registrierung — kein Name, kein Telefon, keine E-Mail.",
            "Bonus program: aplikacija broji vaše vožnje, kodom (QR) dobivate " +
                "bonus. Nema registracije — ni imena, ni telefona, ni e-pošte.",
            "Programma bonus: l'app conta i tuoi viaggi, con il codice (QR) ricevi " +
                "il bonus. Nessuna registrazione — né nome, né telefono, né e-mail."
        )
    /**
     * join and have are the two entry choices. moveWarn is the text shown for the second path.
     */
    val join: String
        get() = l(
            "Согласен — создать код",
            "Strinjam se — ustvari kodo",
            "I agree — create a code",
            "Ich stimme zu — Code erstellen",
            "Slažem se — izradi kod",
            "Accetto — crea un codice"
        )
    val have: String
        get() = l("У меня уже есть код", "Kodo že imam", "I already have a code", "Ich habe schon einen Code", "Već imam kod", "Ho già un codice")
    /**
     * Each variant is joined from three literals, so a lost + here would split one variant into
     * several arguments and misalign all following ones.
     */
    val moveWarn: String
        get() = l(
            "Бонусы и поездки этого кода перейдут на это устройство. На прежнем " +
                "устройстве код перестанет действовать: поездки оттуда, в том числе " +
                "ещё не отправленные, учитываться не будут.",
            "Bonusi in vožnje te kode se prenesejo na to napravo. Na prejšnji " +
                "napravi koda ne bo več veljala: vožnje od tam, tudi še neposlane, " +
                "se ne bodo štele.",
            "The bonus and trips of this code move to this device. On the previous " +
                "device the code stops working: trips from there, including ones " +
                "not sent yet, will not count.",
            "Bonus und Fahrten dieses Codes gehen auf dieses Gerät über. Auf dem " +
                "bisherigen Gerät gilt der Code nicht mehr: Fahrten von dort, auch " +
                "noch nicht gesendete, zählen nicht.",
            "Bonusi i vožnje ovog koda prelaze na ovaj uređaj. Na prijašnjem " +
                "uređaju kod više neće vrijediti: vožnje odande, i one još neposlane, " +
                "neće se računati.",
            "Il bonus e i viaggi di questo codice passano a questo dispositivo. " +
                "Sul dispositivo precedente il codice smette di funzionare: i " +
                "viaggi da lì, anche quelli non ancora inviati, non contano."
        )
    /**
     * This is the scan action. scanHint quotes the bonus tab name, matching the tabBonus text in
     * each variant.
     */
    val scan: String
        get() = l("📷 Сканировать QR-код", "📷 Skeniraj kodo QR", "📷 Scan the QR code", "📷 QR-Code scannen", "📷 Skeniraj QR kod", "📷 Scansiona il codice QR")
    val scanHint: String
        get() = l(
            "Наведите камеру на QR-код на вкладке «Бонус» другого устройства.",
            "Usmerite kamero v kodo QR na zavihku »Bonus« druge naprave.",
            "Point the camera at the QR code on the Bonus tab of the other device.",
            "Richten Sie die Kamera auf den QR-Code im Reiter »Bonus« des anderen Geräts.",
            "Usmjerite kameru na QR kod na kartici »Bonus« drugog uređaja.",
            "Inquadra il codice QR nella scheda «Bonus» dell'altro dispositivo."
        )
    /**
     * scanNone and scanBad cover the scanner being unavailable and a scanned QR lacking the
     * expected code.
     */
    val scanNone: String
        get() = l(
            "Сканер недоступен — введите код вручную.",
            "Skener ni na voljo — vnesite kodo ročno.",
            "No scanner — type the code.",
            "Kein Scanner — Code eintippen.",
            "Skener nije dostupan — upišite kod.",
            "Scanner non disponibile — digita il codice."
        )
    val scanBad: String
        get() = l(
            "В этом QR-коде нет кода Antiguzba.",
            "V tej kodi QR ni kode Antiguzba.",
            "This QR code has no Antiguzba code.",
            "Dieser QR-Code enthält keinen Antiguzba-Code.",
            "U ovom QR kodu nema koda Antiguzba.",
            "Questo QR non contiene un codice Antiguzba."
        )
    /**
     * manual is the lowercase field caption. use and cancel are the two buttons beside it.
     */
    val manual: String
        get() = l("код вручную", "koda ročno", "code by hand", "Code von Hand", "kod ručno", "codice a mano")
    val use: String
        get() = l("Использовать", "Uporabi", "Use", "Verwenden", "Koristi", "Usa")
    val cancel: String
        get() = l("Отмена", "Prekliči", "Cancel", "Abbrechen", "Odustani", "Annulla")
    /**
     * This takes one %s, and the ellipsis after it is literal. For example, "ab12" gives "Move
     * code ab12… to this device?" in en.
     */
    val adoptQ: String
        get() = l(
            "Перенести код %s… на это устройство?",
            "Prenesem kodo %s… na to napravo?",
            "Move code %s… to this device?",
            "Code %s… auf dieses Gerät übertragen?",
            "Prenijeti kod %s… na ovaj uređaj?",
            "Spostare il codice %s… su questo dispositivo?"
        )
    /**
     * yes is the confirming answer to adoptQ, while cancel serves as the refusal.
     */
    val yes: String
        get() = l(
            "Да, перенести",
            "Da, prenesi",
            "Yes, move it",
            "Ja, übertragen",
            "Da, prenesi",
            "Sì, sposta"
        )
    /**
     * moved, lost and bad are outcome messages with no placeholders. moved is joined from two
     * literals per variant.
     */
    val moved: String
        get() = l(
            "Готово: бонусы перенесены на это устройство и выдан новый код. " +
                "На прежнем устройстве код больше не действует.",
            "Končano: bonusi so preneseni na to napravo, dobili ste novo kodo. " +
                "Na prejšnji napravi koda ne velja več.",
            "Done: the bonus is moved to this device with a new code. On the " +
                "previous device the code no longer works.",
            "Fertig: der Bonus ist mit einem neuen Code auf diesem Gerät. Auf dem " +
                "bisherigen Gerät gilt der Code nicht mehr.",
            "Gotovo: bonusi su preneseni na ovaj uređaj s novim kodom. Na prijašnjem " +
                "uređaju kod više ne vrijedi.",
            "Fatto: il bonus è passato a questo dispositivo con un nuovo codice. " +
                "Sul dispositivo precedente il codice non vale più."
        )
    /**
     * lost lists three reasons in one message, so the text does not say which of them applied.
     */
    val lost: String
        get() = l(
            "Код больше не действует (перенесён на другое устройство, " +
                "удалён или истёк срок хранения).",
            "Koda ni več veljavna (prenesena na drugo napravo, izbrisana ali " +
                "potekla).",
            "The code is no longer valid (moved to another device, deleted or " +
                "expired).",
            "Der Code ist nicht mehr gültig (auf ein anderes Gerät übertragen, " +
                "gelöscht oder abgelaufen).",
            "Kod više ne vrijedi (prenesen na drugi uređaj, izbrisan ili istekao).",
            "Il codice non è più valido (spostato su un altro dispositivo, " +
                "eliminato o scaduto)."
        )
    /**
     * This is the short rejection text for input that is not a code, as distinct from lost.
     */
    val bad: String
        get() = l(
            "Это не код — проверьте.",
            "To ni koda — preverite.",
            "This is not a code — check it.",
            "Das ist kein Code — bitte prüfen.",
            "To nije kod — provjerite.",
            "Questo non è un codice — controlla."
        )
    /**
     * qrHint, copy and copied belong to the shown-code view. copied is the confirmation after
     * copy.
     */
    val qrHint: String
        get() = l(
            "Покажите этот QR при получении бонуса.",
            "Ta QR pokažite ob prevzemu bonusa.",
            "Show this QR when getting the bonus.",
            "Zeigen Sie diesen QR beim Bonus.",
            "Pokažite ovaj QR pri preuzimanju bonusa.",
            "Mostra questo QR quando ritiri il bonus."
        )
    val copy: String
        get() = l(
            "Скопировать ссылку с кодом",
            "Kopiraj povezavo s kodo",
            "Copy the link with the code",
            "Link mit Code kopieren",
            "Kopiraj poveznicu s kodom",
            "Copia il link con il codice"
        )
    val copied: String
        get() = l("Скопировано", "Kopirano", "Copied", "Kopiert", "Kopirano", "Copiato")

    /**
     * This is the loading text specific to the totals, separate from the general loading string.
     */
    val totalsLoading: String
        get() = l("Загрузка итогов…", "Nalaganje povzetkov …", "Loading the totals…", "Summen werden geladen …", "Učitavanje zbrojeva…", "Caricamento dei totali…")
    /**
     * myRoutes and wholeMap are toggles with arrow and map emoji prefixes.
     */
    val myRoutes: String
        get() = l("↩ Мои маршруты", "↩ Moje poti", "↩ My routes", "↩ Meine Routen", "↩ Moje rute", "↩ I miei percorsi")
    val wholeMap: String
        get() = l("🗺 Вся карта", "🗺 Ves zemljevid", "🗺 Whole map", "🗺 Ganze Karte", "🗺 Cijela karta", "🗺 Tutta la mappa")
    /**
     * This explains what the sign figures mean: the recommended value is either the limit or the
     * traffic ahead.
     */
    val signsNote: String
        get() = l(
            "Знаки — рекомендуемая скорость: ограничение или поток впереди",
            "Znaki — priporočena hitrost: omejitev ali promet spredaj",
            "Signs — the recommended speed: the limit or the traffic ahead",
            "Schilder — empfohlene Geschwindigkeit: Limit oder Verkehr voraus",
            "Znakovi — preporučena brzina: ograničenje ili promet ispred",
            "Cartelli — velocità consigliata: limite o traffico più avanti"
        )
    /**
     * The quoted point names are literals, not the home and work properties. Renaming those does
     * not change this text.
     */
    val noRoutes: String
        get() = l(
            "Поставьте точки «дом» и «работа» — карта покажет только ваши маршруты",
            "Postavite točki »dom« in »služba« — zemljevid bo pokazal le vaše poti",
            "Put the home and work points — the map then shows only your routes",
            "Setzen Sie die Punkte Zuhause und Arbeit — die Karte zeigt dann nur Ihre Routen",
            "Postavite točke »dom« i »posao« — karta će prikazati samo vaše rute",
            "Metti i punti casa e lavoro — la mappa mostrerà solo i tuoi percorsi"
        )
    /**
     * All six variants are the same word, but they are still listed so that positional indexing
     * holds.
     */
    val radarBtn: String
        get() = l("🌧 Радар", "🌧 Radar", "🌧 Radar", "🌧 Radar", "🌧 Radar", "🌧 Radar")
    /**
     * This takes one %s, which follows the source name and a comma. With "08:30" the en variant
     * reads "Precipitation (ARSO radar), 08:30".
     */
    val radarNote: String
        get() = l("Осадки (радар ARSO), %s", "Padavine (radar ARSO), %s", "Precipitation (ARSO radar), %s", "Niederschlag (ARSO-Radar), %s", "Oborine (radar ARSO), %s", "Precipitazioni (radar ARSO), %s")
    /**
     * layCam through layWind are layer toggles, each with a fixed emoji that is the same across
     * variants.
     */
    val layCam: String
        get() = l("📷 Камеры", "📷 Kamere", "📷 Cameras", "📷 Kameras", "📷 Kamere", "📷 Telecamere")
    val layRest: String
        get() = l("🅿 Почивалища", "🅿 Počivališča", "🅿 Rest areas", "🅿 Rastplätze", "🅿 Odmorišta", "🅿 Aree di sosta")
    val layEv: String
        get() = l("⚡ Зарядки", "⚡ Polnilnice", "⚡ Chargers", "⚡ Ladestationen", "⚡ Punionice", "⚡ Colonnine")
    val layWx: String
        get() = l("🌡 Погода", "🌡 Vreme", "🌡 Weather", "🌡 Wetter", "🌡 Vrijeme", "🌡 Meteo")
    val layWind: String
        get() = l("💨 Бура", "💨 Burja", "💨 Bora wind", "💨 Bora", "💨 Bura", "💨 Bora")
    /**
     * report and noImage have no placeholders. noImage is the fallback when a snapshot cannot be
     * shown.
     */
    val report: String
        get() = l("📰 Сводка", "📰 Poročilo", "📰 Report", "📰 Lagebericht", "📰 Izvješće", "📰 Bollettino")
    val noImage: String
        get() = l("Снимок недоступен", "Slika ni na voljo", "No snapshot", "Kein Bild", "Slika nije dostupna", "Immagine non disponibile")
    /**
     * This takes two integers, car places first and truck places second, in every variant. 12 and
     * 4 give "Places: cars 12, trucks 4".
     */
    val restPlaces: String
        get() = l("Места: легковые %d, грузовые %d", "Mesta: osebna %d, tovorna %d", "Places: cars %d, trucks %d", "Plätze: Pkw %d, Lkw %d", "Mjesta: osobna %d, teretna %d", "Posti: auto %d, camion %d")
    /**
     * The first %d is the free count and the second the total in all variants, as in "3 of 8
     * free".
     */
    val evFree: String
        get() = l("Свободно %d из %d", "Prostih %d od %d", "%d of %d free", "%d von %d frei", "Slobodno %d od %d", "%d su %d liberi")
    /**
     * This takes one integer for the point count, used when no free/total split is given.
     */
    val evUnknown: String
        get() = l("Точек: %d (статус неизвестен)", "Točk: %d (stanje ni znano)", "Points: %d (status unknown)", "Ladepunkte: %d (Status unbekannt)", "Točaka: %d (stanje nepoznato)", "Punti: %d (stato sconosciuto)")
    /**
     * The wx properties are lowercase captions. wxRoad and wxSurface are both "Fahrbahn" in de, so
     * that variant cannot tell them apart.
     */
    val wxAir: String
        get() = l("воздух", "zrak", "air", "Luft", "zrak", "aria")
    val wxRoad: String
        get() = l("дорога", "cesta", "road", "Fahrbahn", "cesta", "strada")
    val wxVis: String
        get() = l("видимость", "vidljivost", "visibility", "Sicht", "vidljivost", "visibilità")
    val wxWind: String
        get() = l("ветер", "veter", "wind", "Wind", "vjetar", "vento")
    val wxGust: String
        get() = l("порывы", "sunki", "gusts", "Böen", "udari", "raffiche")
    val wxSurface: String
        get() = l("покрытие", "vozišče", "surface", "Fahrbahn", "kolnik", "fondo")
    val wxPrecip: String
        get() = l("осадки", "padavine", "precipitation", "Niederschlag", "oborine", "precipitazioni")
    /**
     * surfDry and surfWet are lowercase surface values that pair with the wxSurface caption.
     */
    val surfDry: String
        get() = l("сухое", "suho", "dry", "trocken", "suho", "asciutto")
    val surfWet: String
        get() = l("мокрое", "mokro", "wet", "nass", "mokro", "bagnato")
    /**
     * It has an emoji prefix and no placeholder.
     */
    val partners: String
        get() = l(
            "🏪 Где потратить бонус — партнёры",
            "🏪 Kje unovčiti bonus — partnerji",
            "🏪 Where to spend the bonus — partners",
            "🏪 Wo den Bonus einlösen — Partner",
            "🏪 Gdje iskoristiti bonus — partneri",
            "🏪 Dove usare il bonus — partner"
        )
    /**
     * voice, voiceAuto and voiceTry are the picker label, its automatic option and the preview
     * button.
     */
    val voice: String
        get() = l("🔊 Голос", "🔊 Glas", "🔊 Voice", "🔊 Stimme", "🔊 Glas", "🔊 Voce")
    val voiceAuto: String
        get() = l("авто (лучший)", "samodejno (najboljši)", "auto (best)", "automatisch (beste)", "automatski (najbolji)", "automatica (migliore)")
    /**
     * This takes one integer for numbering the listed voices, so 2 gives "voice 2" in en.
     */
    val voiceN: String
        get() = l(
            "голос %d", "glas %d", "voice %d",
            "Stimme %d", "glas %d", "voce %d"
        )
    /**
     * voiceHq and voiceNet are lowercase qualifiers shown beside a voice entry.
     */
    val voiceHq: String
        get() = l(
            "высокое качество", "visoka kakovost", "high quality",
            "hohe Qualität", "visoka kvaliteta", "alta qualità"
        )
    val voiceNet: String
        get() = l(
            "нужен интернет", "potreben internet", "needs internet",
            "braucht Internet", "treba internet", "serve internet"
        )
    val voiceTry: String
        get() = l("▶ Прослушать", "▶ Poslušaj", "▶ Listen", "▶ Anhören", "▶ Poslušaj", "▶ Ascolta")
    /**
     * This is joined from two literals in most variants, but de is a single literal, so its
     * argument count is still one.
     */
    val voiceNone: String
        get() = l(
            "Голосов для этого языка на телефоне нет — установите их в " +
                "настройках «Синтез речи».",
            "Za ta jezik v telefonu ni glasov — namestite jih v nastavitvah " +
                "»Pretvorba besedila v govor«.",
            "No voices for this language on the phone — install them in the " +
                "Text-to-speech settings.",
            "Keine Stimmen für diese Sprache — in den Einstellungen »Sprachausgabe« installieren.",
            "Nema glasova za ovaj jezik — instalirajte ih u postavkama " +
                "»Pretvaranje teksta u govor«.",
            "Nessuna voce per questa lingua — installale nelle impostazioni " +
                "»Sintesi vocale«."
        )
    /**
     * trips, km and kmNap are unit words placed after numbers. km is "км" only in ru.
     */
    val trips: String
        get() = l("поездок", "voženj", "trips", "Fahrten", "vožnji", "viaggi")
    val km: String
        get() = l("км", "km", "km", "km", "km", "km")
    val kmNap: String
        get() = l("км по NAP", "km po NAP", "km on NAP", "km auf NAP", "km po NAP", "km su NAP")
    /**
     * Three integers go in this order: trips following the advice, the total, then bonus points.
     * With 7, 10 and 70 the en variant gives "🎁 Following the advice this month: 7 of 10 (bonus 70
     * points)".
     */
    val follow: String
        get() = l(
            "🎁 По рекомендации в этом месяце: %d из %d (бонус %d баллов)",
            "🎁 Po priporočilu ta mesec: %d od %d (bonus %d točk)",
            "🎁 Following the advice this month: %d of %d (bonus %d points)",
            "🎁 Nach Empfehlung diesen Monat: %d von %d (Bonus %d Punkte)",
            "🎁 Prema preporuci ovaj mjesec: %d od %d (bonus %d bodova)",
            "🎁 Seguendo il consiglio questo mese: %d su %d (bonus %d punti)"
        )
    /**
     * The de and it variants are joined from three literals and the others from two. Each still
     * forms exactly one argument.
     */
    val mockNote: String
        get() = l(
            "Макет: поездки в нативном приложении пока не записываются (нет фоновой " +
                "работы) — итоги приходят с сервера, записанные веб-версией.",
            "Maketa: izvorna aplikacija vožnje še ne beleži (ni dela v ozadju) — " +
                "povzetki pridejo s strežnika, zabeležila jih je spletna različica.",
            "Mockup: the native app does not record trips yet (no background work) " +
                "— the totals come from the server, recorded by the web version.",
            "Entwurf: Die native App zeichnet noch keine Fahrten auf (keine " +
                "Hintergrundarbeit) — die Summen kommen vom Server, aufgezeichnet " +
                "von der Webversion.",
            "Maketa: izvorna aplikacija još ne bilježi vožnje (nema rada u pozadini) " +
                "— zbrojevi dolaze s poslužitelja, zabilježila ih je web verzija.",
            "Prototipo: l'app nativa non registra ancora i viaggi (nessun lavoro in " +
                "background) — i totali arrivano dal server, registrati dalla " +
                "versione web."
        )
    /**
     * delete, deleteSure and deleted are the three steps of the erase-all flow: the action, the
     * confirmation question and the result.
     */
    val delete: String
        get() = l("Удалить код и все данные", "Izbriši kodo in vse podatke", "Delete the code and all data", "Code und alle Daten löschen", "Obriši kod i sve podatke", "Elimina il codice e tutti i dati")
    /**
     * It lists two variants on the first and last lines, but the positional order is still ru, sl,
     * en, de, hr, it.
     */
    val deleteSure: String
        get() = l(
            "Точно удалить? Это нельзя отменить.", "Res izbrišem? Tega ni mogoče razveljaviti.",
            "Really delete? This cannot be undone.",
            "Wirklich löschen? Das kann nicht rückgängig gemacht werden.",
            "Zaista obrisati? Ovo se ne može poništiti.", "Eliminare davvero? Non si può annullare."
        )
    /**
     * This is the final message once the code and data are gone. It has no placeholder.
     */
    val deleted: String
        get() = l("Код и все данные удалены.", "Koda in vsi podatki so izbrisani.", "The code and all data are deleted.", "Code und alle Daten sind gelöscht.", "Kod i svi podaci su obrisani.", "Il codice e tutti i dati sono eliminati.")

    /**
     * The getter builds a new list on each read, with one l call per paragraph, so the paragraphs
     * always come in the same variant. The order is what is sent, what the code reveals, how long
     * data is kept, and how to withdraw. A caller iterating it shows four paragraphs.
     */
    val consent: List<String> get() = listOf(
        l("На сервер уходит только итог каждой поездки: дата, длительность, " +
            "километраж и сколько из них — по участкам автомагистралей NAP. " +
            "Координаты, маршрут и время начала и конца поездки остаются на телефоне.",
            "Na strežnik gre le povzetek vsake vožnje: datum, trajanje, " +
            "kilometri in koliko od tega po odsekih avtocest NAP. " +
            "Koordinate, pot ter čas začetka in konca vožnje ostanejo v telefonu.",
            "Only the summary of each trip goes to the server: date, duration, " +
            "km and how many of them on NAP motorway sections. " +
            "Coordinates, route and the start and end times stay on the phone.",
            "An den Server geht nur die Zusammenfassung jeder Fahrt: Datum, Dauer, " +
            "Kilometer und wie viele davon auf NAP-Autobahnabschnitten. " +
            "Koordinaten, Strecke sowie Start- und Endzeit bleiben auf dem Telefon.",
            "Na poslužitelj ide samo sažetak svake vožnje: datum, trajanje, " +
            "kilometri i koliko ih je na dionicama autocesta NAP. " +
            "Koordinate, ruta te vrijeme početka i kraja ostaju na telefonu.",
            "Al server va solo il riepilogo di ogni viaggio: data, durata, km e " +
            "quanti su tratti autostradali NAP. " +
            "Coordinate, percorso e orari di inizio e fine restano sul telefono."),
        l("Код случайный: по нему нельзя узнать, кто вы. Но это ключ к вашим " +
            "итогам — показывайте QR только при получении бонуса.",
            "Koda je naključna: iz nje ni mogoče ugotoviti, kdo ste. " +
            "Je pa ključ do vaših povzetkov — QR pokažite le ob prevzemu bonusa.",
            "The code is random: it does not tell who you are. " +
            "But it is the key to your totals — show the QR only when getting the bonus.",
            "Der Code ist zufällig: Er verrät nicht, wer Sie sind. " +
            "Er ist aber der Schlüssel zu Ihren Summen — zeigen Sie den QR nur beim Bonus.",
            "Kod je slučajan: iz njega se ne može saznati tko ste. " +
            "Ali to je ključ vaših zbrojeva — QR pokažite samo pri preuzimanju bonusa.",
            "Il codice è casuale: non dice chi sei. " +
            "Ma è la chiave dei tuoi totali — mostra il QR solo quando ritiri il bonus."),
        l("Итоги поездок хранятся 12 месяцев от даты поездки; " +
            "код без активности 12 месяцев удаляется вместе со всеми данными.",
            "Povzetki voženj se hranijo 12 mesecev od datuma vožnje; " +
            "koda brez dejavnosti 12 mesecev se izbriše z vsemi podatki.",
            "Trip summaries are kept for 12 months from the trip date; " +
            "a code without activity for 12 months is deleted with all its data.",
            "Fahrtzusammenfassungen werden 12 Monate ab dem Fahrtdatum " +
            "gespeichert; ein Code ohne Aktivität für 12 Monate wird mit allen Daten gelöscht.",
            "Sažeci vožnji čuvaju se 12 mjeseci od datuma vožnje; " +
            "kod bez aktivnosti 12 mjeseci briše se sa svim podacima.",
            "I riepiloghi dei viaggi sono conservati 12 mesi dalla data del viaggio; " +
            "un codice inattivo per 12 mesi viene eliminato con tutti i dati."),
        l("В любой момент можно удалить код со всеми данными — это и есть " +
            "отзыв согласия. Без кода приложение работает как обычно.",
            "Kodo z vsemi podatki lahko kadar koli izbrišete — to je preklic " +
            "privolitve. Brez kode aplikacija deluje kot običajno.",
            "You can delete the code with all its data at any time — " +
            "that is the withdrawal of consent. Without a code the app works as usual.",
            "Sie können den Code mit allen Daten jederzeit löschen — das ist der " +
            "Widerruf der Einwilligung. Ohne Code funktioniert die App wie gewohnt.",
            "Kod sa svim podacima možete izbrisati bilo kada — to je povlačenje " +
            "privole. Bez koda aplikacija radi kao i obično.",
            "Puoi eliminare il codice con tutti i dati in qualsiasi momento — " +
            "questo è il ritiro del consenso. Senza codice l'app funziona come sempre.")
    )
}
