package si.quanovio.antiguzba

import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * A missing key, JSON null, a non-integer or an out-of-range value gives null.
 */
private fun optionalInt(o: JsonObject, k: String): Int? =
    (o[k] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.intOrNull

/**
 * Returns null only when id or depart_min is unusable; other bad fields become null. jam_p parses
 * from text, so quoted numbers work.
 */
fun offerIn(o: JsonObject): OfferIn? = OfferIn(
    id = (o["id"] as? JsonPrimitive)?.longOrNull ?: return null,
    depart = optionalInt(o, "depart_min") ?: return null,
    earlier = optionalInt(o, "earlier_min"),
    later = optionalInt(o, "later_min"),
    bottleneck = (o["bottleneck"] as? JsonPrimitive)?.contentOrNull,
    answer = (o["answer"] as? JsonPrimitive)?.contentOrNull,
    pass = optionalInt(o, "pass_min"),
    winFrom = optionalInt(o, "win_from"),
    winTo = optionalInt(o, "win_to"),
    margin = optionalInt(o, "margin"),
    chosen = optionalInt(o, "chosen_min"),
    jamP = (o["jam_p"] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull(),
)

/** Departure coordination with the server: snapped plans, the push token and
 *  the per-place offers kept in Prefs. */
object Coord {
    /**
     * SupervisorJob, so one failing background upload doesn't cancel the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private const val CODE = "agz_code"
    private const val SENT = "agz_plans_sent"
    private const val TOKEN = "agz_fcm"
    private const val TOKEN_SENT = "agz_fcm_sent"
    fun code(): String? = Prefs.get(CODE)
    private const val GRID_M = 300.0

    /** Centre of the ~300 m grid cell holding the point, rounded to six decimals. */
    fun snap(lat: Double, lon: Double): LatLon {
        val sLat = 0.002713115198871344
        val sLon = 0.0038792767021348074
        // Lower cell edge plus half a step. With v 0.001 and s 0.002: floor(0.5) is 0, so the
        // result is 0.001.
        fun center(v: Double, s: Double) = ((floor(v / s) * s + s / 2) * 1e6).roundToLong() / 1e6
        return LatLon(center(lat, sLat), center(lon, sLon))
    }

    /** What the server learns — snapped ends only. */
    private fun plansJson(places: List<Place>, departs: Map<Long, Int>, from: LatLon?) = buildJsonObject {
        put("plans", buildJsonArray {
            // Only places with both coord and alarm are sent.
            for (p in places.filter { it.coord && it.alarm }) add(buildJsonObject {
                put("id", "${p.id}")
                if (from != null) {
                    val f = snap(from.lat, from.lon)
                    put("from", buildJsonObject { put("lat", f.lat); put("lon", f.lon) })
                }
                val t = snap(p.lat, p.lon)
                put("to", buildJsonObject { put("lat", t.lat); put("lon", t.lon) })
                put("days", buildJsonArray { p.days.sorted().forEach { add(it) } })
                p.date?.let { put("date", it) }
                put("arrive_min", p.arriveMin)
                // Without a known departure, assume 35 minutes before arrival.
                put("depart_min", ((departs[p.id] ?: (p.arriveMin - 35)) % 1440 + 1440) % 1440)
                put("early_max", p.earlyMax)
                put("late_max", p.lateMax)
            })
        })
    }.toString()

    /** Uploads the plans of coordinated places with an alarm. */
    suspend fun syncPlans(api: Api, places: List<Place>, departs: Map<Long, Int>, from: LatLon?) {
        val c = code() ?: return
        // Token goes up first whenever some plan will be sent.
        if (places.any { it.coord && it.alarm }) syncToken(api)
        // Departures floored to 15 minutes, so small drifts don't count as a change.
        val floored = departs.mapValues { it.value / 15 * 15 }
        val body = plansJson(places, floored, from)
        // Throttle on content: an unchanged body is resent at most every six hours.
        val now = Clock.System.now().toEpochMilliseconds()
        val prev = Prefs.get(SENT)?.split('\n', limit = 2)
        // The stored value is the send time, a newline, then the body. A missing or unreadable
        // time counts as 0, so it never holds back a send.
        if (prev?.size == 2 && prev[1] == body
            && now - (prev[0].toLongOrNull() ?: 0L) < 6 * 60 * 60_000L) return
        try {
            api.putPlans(c, plansJson(places, departs, from))
            Prefs.set(SENT, "$now\n$body")
        } catch (e: Throwable) {
            // Not recorded as sent, so the next call tries again.
        }
    }

    /** Stores a new push token and uploads it in the background. */
    fun setToken(t: String) {
        // setToken always launches an upload. syncToken skips it when the signature is unchanged.
        if (Prefs.get(TOKEN) != t) Prefs.set(TOKEN, t)
        scope.launch { syncToken(Api()) }
    }

    /** Re-upload only when token or code moved. */
    suspend fun syncToken(api: Api) {
        val c = code() ?: return
        val t = Prefs.get(TOKEN) ?: return
        // A change of either code or token gives a different signature in nearly every case, which
        // triggers an upload.
        val sig = "$c\n$t".hashCode().toString()
        if (Prefs.get(TOKEN_SENT) == sig) return
        try {
            api.putFcm(c, t)
            Prefs.set(TOKEN_SENT, sig)
        } catch (e: Throwable) {
            // Not recorded as sent, so the next call tries again.
        }
    }

    /** Asks the server for a new offer. Returns it only when it proposes a shift the
     *  stored offer didn't; null otherwise. */
    suspend fun refresh(api: Api, placeId: Long, departMin: Int,
                        day: String = todayLocal().toString(),
    ): Offer? {
        val c = code() ?: return null
        val prev = offer(placeId, day)
        // A reported offer is not replaced.
        if (prev?.reported == true) return null
        val fresh = api.offer(c, "$placeId", day, departMin) ?: return null
        val next = Offer(day, fresh.id, fresh.depart, fresh.earlier, fresh.later,
            fresh.bottleneck, fresh.answer, false, fresh.pass, fresh.winFrom, fresh.winTo,
            fresh.margin ?: 5, fresh.chosen, prev?.lateMax ?: 0, jamP = fresh.jamP)
        // Only new or changed shifts are saved and returned.
        return if (next.shift && next.answer == null && (prev == null || !prev.shift
                || prev.earlier != next.earlier || prev.later != next.later)) {
            save(placeId, next); next
        } else null
    }

    const val CHECK_BEFORE_MIN = 25
    const val FOLLOW_TOL = 5

    /** Rounds up to a multiple of five. */
    private fun up5(v: Int) = Math.floorDiv(v + 4, 5) * 5

    /** Agreed to leave earlier but not gone yet: go now while the window is still
     *  reachable, else replan to a later departure, else keep the usual one. */
    fun lateAdvice(o: Offer, now: Int): Advice? {
        val pass = o.pass ?: return null
        val wf = o.winFrom ?: return null
        val wt = o.winTo ?: return null
        val agreed = o.agreed ?: return null
        // Only for an accepted earlier shift, and only once the agreed minute plus the tolerance
        // has passed.
        if (o.answer != "earlier" || now < agreed + FOLLOW_TOL) return null
        // Leaving now still reaches the bottleneck at least a margin before the window opens.
        if (now + pass <= wf - o.margin) return Advice("go", now)
        // Departure that reaches the bottleneck a margin after the window closes. With margin 5,
        // winTo 481 and pass 30, that is 456, rounded up to 460.
        val target = up5(o.margin + wt - pass)
        // Replan only within lateMax of the usual departure and still in the future. Otherwise
        // fall back to the usual departure.
        return if (target <= o.depart + o.lateMax && target > now) Advice("replan", target) else Advice("now", o.depart)
    }

    /** Checks the actual departure against the agreed shift. */
    fun departAdvice(o: Offer, dep: Int): Advice? {
        val pass = o.pass ?: return null
        val wf = o.winFrom ?: return null
        val wt = o.winTo ?: return null
        val agreed = o.agreed ?: return null
        return when (o.answer) {
            "earlier" -> when {
                // Left more than the tolerance after the agreed minute, yet the pass still lands
                // within margin of the window and not after it.
                dep > agreed + FOLLOW_TOL && dep + pass > wf - o.margin && dep + pass <= wt
                    -> Advice("steady", dep + pass)
                else -> null
            }
            "later", "late" -> when {
                // Left more than the tolerance before the agreed minute, and the pass lands inside
                // the window or within margin after it.
                dep < agreed - FOLLOW_TOL && dep + pass < wt + o.margin && dep + pass >= wf
                    -> Advice("slow", wt)
                else -> null
            }
            else -> null
        }
    }

    /** One sentence describing an advice. */
    fun adviceText(o: Offer, a: Advice): String {
        val bn = o.bottleneck ?: "…"
        return when (a.kind) {
            "replan" -> f(CS.lateReplan, hm(o.agreed ?: 0), bn, hm(a.minute))
            "steady" -> f(CS.steady, bn, hm(a.minute))
            "go" -> f(CS.lateGo, bn)
            "now" -> f(CS.lateNow, bn, hm(o.depart))
            else -> f(CS.slow, bn, hm(a.minute))
        }
    }

    /** An offer for one place and day, stored in Prefs. */
    data class Offer(val day: String, val id: Long, val depart: Int, val earlier: Int?, val later: Int?,
                     val bottleneck: String?, val answer: String?, val reported: Boolean,
                     val pass: Int? = null, val winFrom: Int? = null, val winTo: Int? = null,
                     val margin: Int = 5, val chosen: Int? = null, val lateMax: Int = 0,
                     val advised: Boolean = false, val dep: Int? = null, val way: String? = null,
                     val jamP: Double? = null) {
        val shift get() = earlier != null || later != null
        /** The departure agreed to: an explicit choice, else the one implied by the answer. */
        val agreed get() = chosen ?: when (answer) {
            "earlier" -> earlier
            "later" -> later
            "usual" -> depart
            else -> null
        }
        /** Bottleneck name with the jam probability, if known. */
        val label get() = (bottleneck ?: "…") + (jamP?.let { " (≈ ${(it * 100).roundToInt()} %)" } ?: "")
    }

    data class Advice(val kind: String, val minute: Int)

    data class Way(val advice: String, val pass: Int, val jamNow: Boolean, val liveKmh: Int?,
                   val until: Int?, val speed: Int?, val bottleneck: String?)

    /** Returns the stored offer for the day, or fetches and stores a new one. */
    suspend fun check(api: Api, placeId: Long, departMin: Int, lateMax: Int = 0,
                      day: String = todayLocal().toString()): Offer? {
        val c = code() ?: return null
        /**
         * A stored offer for the day is returned without a request, even if lateMax differs.
         */
        offer(placeId, day)?.let { return it }
        val fresh = api.offer(c, "$placeId", day, departMin) ?: return null
        val save = Offer(day, fresh.id, fresh.depart, fresh.earlier, fresh.later, fresh.bottleneck, fresh.answer, false,
            fresh.pass, fresh.winFrom, fresh.winTo, fresh.margin ?: 5, fresh.chosen,
            lateMax = lateMax, jamP = fresh.jamP)
        save(placeId, save)
        return save
    }

    /** Record the answer locally, then tell the server in the background. */
    fun answer(api: Api, placeId: Long, ans: String) {
        val o = offer(placeId) ?: return
        // Saved before the code check, so the answer is kept locally even without a code. A failed
        // server call is not retried.
        save(placeId, o.copy(answer = ans))
        val c = code() ?: return
        scope.launch { runCatching { api.answer(c, o.id, ans) } }
    }

    /** Already late: record the chosen minute and tell the server in the background. */
    fun late(api: Api, placeId: Long, minute: Int) {
        val o = offer(placeId) ?: return
        save(placeId, o.copy(answer = "late", chosen = minute, advised = true))
        val c = code() ?: return
        scope.launch { runCatching { api.answer(c, o.id, "late", minute) } }
    }

    /** Marks the offer as advised. */
    fun advised(placeId: Long) {
        val o = offer(placeId) ?: return
        save(placeId, o.copy(advised = true))
    }

    /** Records the departure, tells the server and returns advice for it. */
    fun departed(api: Api, placeId: Long, minute: Int = nowLocal().second): Advice? {
        val o = offer(placeId) ?: return null
        // A departure is recorded once, and later calls return null.
        if (o.reported) return null
        val advice = departAdvice(o, minute)
        save(placeId, o.copy(reported = true, dep = minute, way = advice?.kind))
        val c = code() ?: return null
        scope.launch { runCatching { api.depart(c, o.id, minute) } }
        return advice
    }

    /** Minutes of driving left: predicted pass minus elapsed since departure.
     *  Null for offers without a shift or more than 5 minutes past the prediction. */
    fun etaLeft(o: Offer, now: Int): Int? {
        val dep = o.dep ?: return null
        val left = (dep + (o.pass ?: return null)) - now
        // Clamps to 0 for up to 5 minutes past the prediction. With dep 480 and pass 30, now 513
        // gives 0 and now 516 gives null.
        return if (o.shift && left >= -5) maxOf(0, left) else null
    }

    /** Asks the server about the road ahead. Returns the offer and way when the advice
     *  changed to something other than "ok". */
    suspend fun enRoute(api: Api, placeId: Long, now: Int = nowLocal().second): Pair<Offer, Way>? {
        val o = offer(placeId) ?: return null
        val left = etaLeft(o, now) ?: return null
        val c = code() ?: return null
        val w = runCatching { api.eta(c, o.id, now, left) }.getOrNull() ?: return null
        // Re-read after the network call, so fields saved meanwhile (answer, departure) are not
        // overwritten by the older copy.
        val latest = offer(placeId) ?: return null
        // Each advice is saved and returned once. A repeat of the last one yields null.
        if (w.advice == latest.way) return null
        save(placeId, latest.copy(way = w.advice))
        // "ok" is still saved, so a later return to "jam" or "slow" counts as a change again.
        return if (w.advice != "ok") latest to w else null
    }

    /** One sentence per way advice. */
    fun wayText(o: Offer, w: Way): String {
        val bn = w.bottleneck ?: o.bottleneck ?: "…"
        return when (w.advice) {
            "slow" -> f(CS.slowTo, bn, w.speed ?: 90, hm(w.until ?: w.pass))
            "jam" -> if (w.liveKmh != null) f(CS.jamNow, bn, w.liveKmh)
                    else f(CS.jamNowNoSpeed, bn)
            else -> f(CS.dense, bn, hm(w.pass))
        }
    }

    private fun key(placeId: Long) = "agz_offer_$placeId"

    /** The stored offer for a place, only if it is for the given day. */
    fun offer(placeId: Long, day: String = todayLocal().toString()): Offer? {
        // Any missing required field or malformed JSON makes the whole read null rather than
        // throwing.
        val o = Prefs.get(key(placeId))?.let { runCatching {
            // Int value of a field, null when missing or JSON null.
            fun int(j: JsonObject, k: String): Int? =
                (j[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.intOrNull
            val j = Json.parseToJsonElement(it).jsonObject
            // Keys must match those written by save, including the short "bn", "wf" and "wt".
            Offer(j["day"]!!.jsonPrimitive.content, j["id"]!!.jsonPrimitive.longOrNull!!, int(j, "depart")!!,
                int(j, "earlier"), int(j, "later"), (j["bn"] as? JsonPrimitive)?.contentOrNull,
                (j["answer"] as? JsonPrimitive)?.contentOrNull,
                j["reported"]?.jsonPrimitive?.content == "true", int(j, "pass"),
                int(j, "wf"), int(j, "wt"), int(j, "margin") ?: 5, int(j, "chosen"),
                int(j, "lateMax") ?: 0, j["advised"]?.jsonPrimitive?.content == "true", int(j, "dep"),
                (j["way"] as? JsonPrimitive)?.contentOrNull,
                (j["jamP"] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull())
        }.getOrNull() } ?: return null
        return if (o.day == day) o else null // an offer for another day is ignored
    }

    /**
     * Null fields are left out. offer() reads them back as null, and margin and lateMax as 5 and
     * 0.
     */
    private fun save(placeId: Long, o: Offer) = Prefs.set(key(placeId), buildJsonObject {
        put("day", o.day); put("id", o.id); put("depart", o.depart)
        o.earlier?.let { put("earlier", it) }; o.later?.let { put("later", it) }
        o.bottleneck?.let { put("bn", it) }; o.answer?.let { put("answer", it) }
        put("reported", o.reported)
        o.pass?.let { put("pass", it) }; o.winFrom?.let { put("wf", it) }; o.winTo?.let { put("wt", it) }
        put("margin", o.margin); o.chosen?.let { put("chosen", it) }; put("lateMax", o.lateMax)
        put("advised", o.advised); o.dep?.let { put("dep", it) }; o.way?.let { put("way", it) }
        o.jamP?.let { put("jamP", it) }
    }.toString())
}
