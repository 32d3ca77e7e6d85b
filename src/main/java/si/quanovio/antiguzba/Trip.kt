/*
 * Works out when each place is next due and plans the drive there, with all local times in the
 * Europe/Ljubljana zone. plan first asks Roads for a cached road-graph route from roadPlan. That
 * route is costed with profile motorway speeds or local speeds, picks the profile track covering
 * the most motorway, and lays out local speed signs through localSigns. Without a graph or road
 * route, plan falls back to the cheapest profile track by projection, or to a straight line.
 * nextPlace and nextPlan pick today's earliest place not yet reached, and the remaining helpers
 * format instants and minutes.
 */
package si.quanovio.antiguzba

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Speed for the fallback planner's access legs: metres * DETOUR / 1000 / 50 * 60, so a 1 km offset
 * costs about 1.56 minutes.
 */
private const val ACCESS_KMH = 50.0
/**
 * Factor that turns straight-line metres into a rough road distance.
 */
private const val DETOUR = 1.3

private val SLO = TimeZone.of("Europe/Ljubljana")

fun todayLocal(): LocalDate = Clock.System.now().toLocalDateTime(SLO).date

/** naslednji prihod na kraj (ms) v naslednjih 8 dneh; null = ga ni */
fun nextArrivalMs(p: Place, nowMs: Long = Clock.System.now().toEpochMilliseconds()): Long? {
    val today = todayLocal()
    // Checks today and the next seven days; the first matching day whose arrival lies after nowMs
    // wins, so an arrival already passed today rolls over to the next matching day.
    for (i in 0 until 8) {
        val d = today.plus(i, DateTimeUnit.DAY)
        // A dated place matches only its exact ISO date string; otherwise the ISO weekday (Monday
        // = 1) must be in days.
        val ok = if (p.date != null) d.toString() == p.date
        else p.days.contains(d.dayOfWeek.isoDayNumber)
        if (!ok) continue
        val t = LocalDateTime(d, LocalTime(p.arriveMin / 60, p.arriveMin % 60))
        val ms = t.toInstant(SLO).toEpochMilliseconds()
        if (ms > nowMs) return ms
    }
    return null
}

/** lokalni YYYY-MM-DD in čas (min od polnoči) za instant */
fun localOf(ms: Long): Pair<String, Int> {
    val t = Instant.fromEpochMilliseconds(ms).toLocalDateTime(SLO)
    return t.date.toString() to (t.hour * 60 + t.minute)
}

/**
 * Reorders a YYYY-MM-DD string into "DD.MM." by fixed positions, so it needs at least ten
 * characters.
 */
fun dm(date: String): String = date.substring(8, 10) + "." + date.substring(5, 7) + "."

fun nowLocal(): Pair<Int, Int> {
    val t = Clock.System.now().toLocalDateTime(SLO)
    // ordinal + 1 gives Monday = 1, the same numbering as isoDayNumber, which is what nextPlace
    // compares against days.
    return (t.dayOfWeek.ordinal + 1) to (t.hour * 60 + t.minute)
}

/** minute -> "HH:MM", ovito na en dan */
fun hm(min: Double): String {
    // Wraps into one day, for example -30 gives 1410 ("23:30") and 1500 gives 60 ("01:00"); toInt
    // truncates toward zero first.
    val m = (min.toInt() % 1440 + 1440) % 1440
    return (m / 60).toString().padStart(2, '0') + ":" + (m % 60).toString().padStart(2, '0')
}

/** minute -> "HH:MM" for whole minutes */
fun hm(min: Int): String = hm(min.toDouble())

/** cestna trasa po grafu cest; null, ko točk ni mogoče pripeti ali poti ni */
private fun roadPlan(g: RoadGraph, from: LatLon, to: Place, profiles: List<Profile>, heading: Double?): Plan? {
    // Snaps with the heading first, then retries without it before giving up.
    val a = g.snap(from.lat, from.lon, heading) ?: g.snap(from.lat, from.lon) ?: return null
    val b = g.snap(to.lat, to.lon) ?: return null
    // A move index is edge * 2 plus a reverse bit. Motorway edges (flag 2) use the profile speed,
    // or else the posted speed; other edges use the local speed.
    val r = g.route(a, b) { e, rev ->
        val mv = e * 2 + if (rev) 1 else 0
        if (g.eFlags[e] and 2 != 0) {
            Roads.mwOf(g, mv, profiles)?.kmh ?: g.eSpeed[e].toDouble()
        } else Roads.localKmh(g, mv)
    } ?: return null
    // Snap offsets at both ends at 20 km/h, for example 300 m gives 300 * 1.3 / 1000 / 20 * 60 =
    // 1.17 minutes.
    val access = (a.off + b.off) * DETOUR / 1000.0 / 20.0 * 60.0
    // avtocestni interval VSAKE profil-tirnice na trasi + skupna dolžina
    val cover = HashMap<Profile, DoubleArray>() // min,max,dolžina
    var mwM = 0.0
    // For each profile, widens its along-track interval by half an edge around m.d and sums the
    // covered length; mwM counts every motorway metre, matched or not.
    for (mv in r.moves) {
        val e = mv shr 1
        if (g.eFlags[e] and 2 == 0) continue
        mwM += g.eLen[e]
        val m = Roads.mwOf(g, mv, profiles) ?: continue
        val half = g.eLen[e] / 2.0
        val c = cover.getOrPut(m.pr) { doubleArrayOf(Double.MAX_VALUE, -1.0, 0.0) }
        c[0] = minOf(c[0], m.d - half)
        c[1] = maxOf(c[1], m.d + half)
        c[2] += g.eLen[e]
    }
    // The profile with the most covered length sets track, dOn and dOff, clamped to [0, track
    // length].
    val best = cover.maxByOrNull { it.value[2] }?.key
    // Only profiles with at least 500 m on the route are listed in covers.
    val covers = cover.filter { it.value[2] >= 500.0 }.map { (p, c) ->
        Cover(p.track, maxOf(c[0], 0.0), minOf(c[1], p.track.length))
    }
    return Plan(
        to, listOf(from) + r.line + LatLon(to.lat, to.lon),
        totalMin = r.seconds / 60.0 + access, mwKm = mwM / 1000.0,
        track = best?.track, dOn = best?.let { cover[it]?.get(0)?.coerceAtLeast(0.0) } ?: 0.0,
        dOff = best?.let { pr -> cover[pr]?.get(1)?.let { minOf(it, pr.track.length) } } ?: 0.0,
        routeName = best?.track?.name, covers = covers, localSigns = localSigns(g, r),
    )
}

/** znaki lokalne hitrosti na enakih odsekih, dolgih vsaj 400 m */
private fun localSigns(g: RoadGraph, r: RoadRoute): List<LocalSign> {
    data class Piece(val mv: Int, val v: Int, val low: Boolean, val len: Double)
    // Motorway edges without flag 4 get v = -1 and no sign. Other edges have their limit cut when
    // local share is under 0.8, for example 130 at 0.5 becomes floor(6.5) * 10 = 60, never below
    // 20; low marks a cut.
    val pieces = r.moves.toList().map { mv ->
        val e = mv shr 1
        if (g.eFlags[e] and 2 != 0 && g.eFlags[e] and 4 == 0)
            Piece(mv, -1, false, g.eLen[e].toDouble())
        else {
            val lim = g.eSpeed[e]
            val share = Roads.localShare(mv)
            val eff = if (share != null && share < 0.8)
                max((floor(lim * share / 10.0) * 10.0).toInt(), 20) else lim
            Piece(mv, eff, eff < lim, g.eLen[e].toDouble())
        }
    }
    val out = mutableListOf<LocalSign>()
    var i = 0
    // Groups consecutive pieces of equal v into runs; only runs with v > 0 that are at least 400 m
    // long get signs.
    while (i < pieces.size) {
        var j = i; var len = 0.0
        while (j < pieces.size && pieces[j].v == pieces[i].v) {
            len += pieces[j].len; j++
        }
        val v = pieces[i].v
        if (v > 0 && len >= 400.0) {
            // znak vsakih 1000 m, prvi takoj na začetku odseka
            var at = 0.0; var next = 0.0; var n = 0
            for (k in i until j) {
                val pc = pieces[k]; val e = pc.mv shr 1
                val pts = g.points(e).let { if (pc.mv and 1 == 1) it.reversed() else it }
                for (q in 1 until pts.size) {
                    val sl = distanceM(pts[q - 1].lat, pts[q - 1].lon, pts[q].lat, pts[q].lon)
                    // Places a sign every 1000 m from the run start, interpolated on the current
                    // segment, and drops any within the last 150 m. Kind 2 is first, then 4 and 3
                    // alternate.
                    while (next <= at + sl && next <= len - 150.0) {
                        val f = if (sl > 0) (next - at) / sl else 0.0
                        out.add(LocalSign(
                            LatLon(
                                pts[q - 1].lat + (pts[q].lat - pts[q - 1].lat) * f,
                                pts[q - 1].lon + (pts[q].lon - pts[q - 1].lon) * f,
                            ), v, pieces[i].low, if (n == 0) 2 else if (n % 2 == 0) 3 else 4))
                        n++; next += 1000.0
                    }
                    at += sl
                }
            }
        }
        i = j
    }
    return out
}

/** from -> (dostop) -> best track -> (iztek) -> to */
fun plan(from: LatLon, to: Place, profiles: List<Profile>, t0: Double = 0.0, heading: Double? = null): Plan {
    Roads.graph?.let { g ->
        // heading v ključu, ker vpliva na pripenjanje na cesto
        val key = "${(from.lat * 1000).roundToInt()},${(from.lon * 1000).roundToInt()},${heading?.let { (it / 45).roundToInt() } ?: "-"}>${to.lat},${to.lon}#${profiles.hashCode()}"
        Roads.cached(key) { roadPlan(g, from, to, profiles, heading) }?.let { return it }
    }
    // kandidati po profilih: oba konca največ 30 km od tirnice, vsaj 2 km po njej
    data class C(val pr: Profile, val a: Proj, val b: Proj,
                 val accA: Double, val accB: Double, val total: Double)
    fun options(): List<C> {
        val out = mutableListOf<C>()
        for (pr in profiles) {
            val a = pr.track.project(from.lat, from.lon) ?: continue
            val b = pr.track.project(to.lat, to.lon) ?: continue
            // Both ends must lie within 30 km of the track, and the destination at least 2 km
            // further along it than the origin.
            if (a.off > 30_000.0 || b.off > 30_000.0 || b.d < a.d + 2_000.0) continue
            val accA = a.off * DETOUR / 1000.0 / ACCESS_KMH * 60.0
            val accB = b.off * DETOUR / 1000.0 / ACCESS_KMH * 60.0
            // Travel starts at t0 + accA, so time-dependent track minutes see the arrival time on
            // the track.
            out.add(C(pr, a, b, accA, accB,
                accA + pr.travelMin(a.d, b.d, t0 + accA) + accB))
        }
        return out
    }

    var best: Plan? = null
    for (c in options()) {
        // Only a strictly smaller total replaces the best, so the earliest profile wins ties.
        if (best != null && !(c.total < best.totalMin)) continue
        best = Plan(
            to, listOf(from) + c.pr.track.slice(c.a.d, c.b.d) + LatLon(to.lat, to.lon),
            totalMin = c.total, mwKm = (c.b.d - c.a.d) / 1000.0,
            track = c.pr.track, dOn = c.a.d, dOff = c.b.d, routeName = c.pr.track.name,
        )
    }
    // neposredna pot je vedno kandidat
    val walkMin = distanceM(from.lat, from.lon, to.lat, to.lon) * DETOUR / 1000.0 / ACCESS_KMH * 60.0
    // The straight line wins when it is strictly faster, or when no track candidate exists.
    if (best != null && !(walkMin < best.totalMin)) return best
    return Plan(to, listOf(from, LatLon(to.lat, to.lon)), walkMin, 0.0, null, 0.0, 0.0, routeName = null)
}

/** the plan from [here] to the next place; null without a position or a place */
fun nextPlan(profiles: List<Profile>, places: List<Place>, here: LatLon?): Plan? {
    val h = here ?: return null
    return nextPlace(places)?.let { plan(h, it, profiles) }
}

/** najbližji današnji kraj, ki je še pred nami; null = ga ni */
fun nextPlace(places: List<Place>): Place? {
    // Keeps places due today, by date or weekday, with an arrival strictly after now, and returns
    // the earliest.
    val (dow, min) = nowLocal()
    val today = todayLocal().toString()
    return places
        .filter { p ->
            (if (p.date != null) p.date == today else p.days.contains(dow)) && p.arriveMin > min
        }
        .minByOrNull { it.arriveMin }
}
