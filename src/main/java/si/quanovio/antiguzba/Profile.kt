package si.quanovio.antiguzba

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Instant

/** Speed band relative to the limit: green ≥80% of limit, yellow ≥50%, red below; no data when v is null. */
fun classOf(v: Double?, lim: Int) = when {
    v == null       -> Level.NODATA
    // With lim 50, a speed of 40 is green, 25 is yellow and 24.9 is red.
    v >= lim * Cfg.greenRatio -> Level.GREEN
    v >= lim * Cfg.yellowRatio -> Level.YELLOW
    else            -> Level.RED
}

/** The legend colour a state is drawn in: free, green, yellow, red or nodata. */
fun band(s: State): String = s.cls.name.lowercase()

/** Recommended speed from the traffic ahead: the road limit when the speed ahead is unknown or at least 80% of
 *  the limit, otherwise the speed rounded DOWN to the 10 km/h ladder and capped at the limit, or null when that
 *  target is under 30. */
fun recommended(lim: Int, speedAhead: Double?): Int? {
    if (speedAhead == null || speedAhead >= lim * Cfg.greenRatio) return lim
    // With lim 90, 47.5 ahead gives 40, while 29 ahead gives 20, which returns null.
    val rec = (kotlin.math.floor(speedAhead / 10) * 10).toInt()
    return if (rec < Cfg.recFloorKmh) null else minOf(rec, lim)
}

/** Median of a non-empty list. */
internal fun median(xs: List<Double>): Double {
    val s = xs.sorted(); val n = s.size
    // An even count averages the two middle values, so [1, 2, 3, 4] gives 2.5. An empty list
    // throws.
    return if (n % 2 == 1) s[n / 2] else (s[n / 2 - 1] + s[n / 2]) / 2.0
}

// Speed profile along a track, traffic queries and a speed recommendation.
class Profile(
    val track: Track,
    counters: List<Counter>,
    recent: Map<Int, List<DoubleArray>>,
    nowS: Double, // unix seconds
    rings: List<Profile> = emptyList(), // already-priced ring tracks (for unpriced ends)
    ttPoints: List<TtPoint> = emptyList(),
) {
    class Fill(val from: Double, val to: Double, val v: Double, val lim: Int)
    class Tt(val d: Double, val v: Double, val free: Double?, val lim: Int, val name: String) {
        /**
         * Spans are set in init after the probe points are sorted.
         */
        var from = 0.0; var to = 0.0 // coverage — like Fill, own span
    }
    private class Jam(val tail: Double, val head: Double, val v: Double?)
    data class Run(val d0: Double, val d1: Double, val key: String, val est: String)

    // first and last points within 500 m of each other: a closed loop
    val ring: Boolean = track.pts.size > 2 && distanceM(
        track.pts.first().lat, track.pts.first().lon,
        track.pts.last().lat, track.pts.last().lon,
    ) < 500

    val fills = mutableListOf<Fill>()
    val tt = mutableListOf<Tt>()
    private val jams = mutableListOf<Jam>()

    val pcs: List<Piece>

    init {
        val ramp = Regex("(?i)izvoz|uvoz|carina|priklju|odcep|razcep|počivali|cestnin")
        val pairs = counters
            .filter {
                it.motorway && !ramp.containsMatchIn("${it.dir} ${it.name}") &&
                        !it.name.startsWith("MT ") && !it.name.startsWith("R ")
            }
            .mapNotNull { c ->
                val p = track.project(c.lat, c.lon)
                // A counter more than 60 m off the line, with no heading, or facing more than 70°
                // away from the track is taken to be on another carriageway.
                if (p == null || p.off > Cfg.corridorM) return@mapNotNull null
                val h = c.heading ?: return@mapNotNull null
                if (angleDiff(h, p.heading) > 70) return@mapNotNull null
                c to p.d
            }
            .sortedBy { it.second }

        val out = mutableListOf<Piece>()
        for ((c, d) in pairs) {
            // Pairs are sorted by position, so a counter within 50 m of the previously kept one is
            // dropped.
            if (out.isNotEmpty() && d - out.last().d <= 50) continue
            val lim = limitKmh(c) ?: Cfg.defaultVmax
            var lv = level(c, Instant.fromEpochSeconds(nowS.toLong()))
            var v = if (lv == Level.NODATA) null else c.now?.speed
            var slope: Double? = null
            val rows = recent[c.id]
            if (rows != null && v != null && lv != Level.FREE) {
                // Only the last 20 min of history (plus 90 s slack) is used, and rows whose speed
                // column is NaN are dropped. Column 0 is in unix seconds and column 2 is speed.
                val win = rows.filter { it[0] <= nowS && it[0] > nowS - Cfg.trendWindowMin * 60 - 90 && !it[2].isNaN() }
                val last = win.takeLast(Cfg.smoothN)
                // The median of the last two or three rows replaces the live speed, and the class
                // is recomputed from it against the limit.
                if (last.size >= 2) { v = median(last.map { it[2] }); lv = classOf(v, lim) }
                if (win.size >= Cfg.trendMinPts) {
                    val mt = win.sumOf { it[0] / 60.0 } / win.size
                    val mv = win.sumOf { it[2] } / win.size
                    var sx = 0.0; var sxy = 0.0
                    // Least-squares slope with time in minutes, so the slope is speed change per
                    // minute. Both sums are taken around the means.
                    for (r in win) { val dt = r[0] / 60.0 - mt; sx += dt * dt; sxy += dt * (r[2] - mv) }
                    // If every row has the same timestamp, sx is 0 and no trend is kept.
                    slope = if (sx > 0) sxy / sx else null
                }
            }
            out.add(Piece(c, d, lim, lv, v, slope, c.now?.flow?.toDouble()))
        }
        pcs = out

        // Voronoi spans: own → ±5 km
        for ((i, p) in pcs.withIndex()) {
            val a = pcs.getOrNull(i - 1)
            val b = pcs.getOrNull(i + 1)
            // Each span reaches halfway to its neighbour but at most 5 km. Pieces at 1000 and
            // 13000 get 0–6000 and 8000–13000+, leaving 6000–8000 for a gap fill.
            p.from = if (a != null) max((a.d + p.d) / 2, p.d - Cfg.pieceMaxM) else max(0.0, p.d - Cfg.pieceMaxM)
            p.to = if (b != null) (p.d + b.d) / 2 else track.length
            p.to = min(p.to, p.d + Cfg.pieceMaxM)
        }

        // unpriced pieces: mean of the nearest priced pieces on either side (wrapping on a ring)
        val withV = pcs.filter { it.v != null && it.cls != Level.NODATA }
        for (p in pcs) {
            if (p.v != null && p.cls != Level.NODATA) continue
            val a = withV.lastOrNull { it.d < p.d } ?: (if (ring) withV.lastOrNull() else null)
            val b = withV.firstOrNull { it.d > p.d } ?: (if (ring) withV.firstOrNull() else null)
            // On a ring with a single priced piece, both sides wrap to that same piece, and then
            // no fill is made.
            if (a != null && b != null && a !== b) fills.add(Fill(p.from, p.to, mean(a, b), p.lim))
        }

        // gaps between adjacent spans: mean of the nearest priced pieces around the gap
        if (withV.size >= 2) {
            for (i in 0 until pcs.size - 1) {
                val a = pcs[i]; val b = pcs[i + 1]
                // Spans closer than 1 m count as touching.
                if (b.from - a.to <= 1) continue
                val l = withV.lastOrNull { it.d <= a.d }
                val r = withV.firstOrNull { it.d >= b.d }
                val leftP = l ?: (if (ring) withV.last() else null)
                val rightP = r ?: (if (ring) withV.first() else null)
                // On an open track, a gap is only filled when its priced neighbours lie within 20
                // km of each other.
                if (leftP != null && rightP != null && (ring || rightP.d - leftP.d <= Cfg.fillMaxM)) {
                    fills.add(Fill(a.to, b.from, mean(leftP, rightP), a.lim))
                }
            }
        }
        if (ring && withV.size >= 2) {
            val f = withV.first(); val l = withV.last(); val lv0 = mean(f, l)
            if (pcs.last().to < track.length - 1) fills.add(Fill(pcs.last().to, track.length, lv0, l.lim))
            if (pcs.first().from > 1) fills.add(Fill(0.0, pcs.first().from, lv0, f.lim))
        }

        // open track: an unpriced span at either end takes the mean of the end piece and
        // a neighbouring ring's value or, failing that, a nearby counter not on this track
        if (!ring && withV.isNotEmpty()) {
            val own = pcs.map { it.c.id }.toSet()
            val pts = track.pts
            val n = pts.size
            val f0 = withV.first()
            val f1 = withV.last()
            if (f0.from > 1) {
                // no ring: nearest counter heading along the track's start
                val side = ringSide(rings, pts[0], false)
                    ?: near(counters, own, ramp, nowS, pts[0], bearing(pts[0].lat, pts[0].lon, pts[1].lat, pts[1].lon))
                // f0.v is non-null because withV keeps only pieces with a speed.
                side?.let { fills.add(Fill(0.0, f0.from, (f0.v!! + it) / 2, f0.lim)) }
            }
            if (f1.to < track.length - 1) {
                // no ring: nearest counter heading along the track's end
                val side = ringSide(rings, pts[n - 1], true)
                    ?: near(
                        counters, own, ramp, nowS, pts[n - 1],
                        bearing(pts[n - 2].lat, pts[n - 2].lon, pts[n - 1].lat, pts[n - 1].lon),
                    )
                side?.let { fills.add(Fill(f1.to, track.length, (it + f1.v!!) / 2, f1.lim)) }
            }
        }

        // jams: consecutive runs of RED pieces
        var i = 0
        while (i < pcs.size) {
            if (pcs[i].cls != Level.RED) { i++; continue }
            var j = i
            // A jam continues only while the RED spans touch. A gap between them starts a new jam.
            while (j + 1 < pcs.size && pcs[j + 1].cls == Level.RED && pcs[j + 1].from <= pcs[j].to + 1) j++
            val vs = pcs.subList(i, j + 1).mapNotNull { it.v }
            // The jam speed is null when no piece in it has a speed. recommend then assumes 30.
            jams.add(Jam(pcs[i].from, pcs[j].to, if (vs.isEmpty()) null else vs.average()))
            i = j + 1
        }

        // travel-time probe points: at most 55 min old, near the track and heading along it
        tt.addAll(ttPoints.mapNotNull { q ->
            val at = runCatching { Instant.parse(q.at) }.getOrNull() ?: return@mapNotNull null
            if ((Instant.fromEpochSeconds(nowS.toLong()) - at).inWholeMinutes > Cfg.ttStaleMin) return@mapNotNull null
            val pj = track.project(q.lat, q.lon) ?: return@mapNotNull null
            if (pj.off > 150) return@mapNotNull null
            // skip points heading the other way
            if (q.heading != null && angleDiff(q.heading, pj.heading) > 45) return@mapNotNull null
            // speed limit of the piece covering the point
            val lim = pcs.firstOrNull { pj.d in it.from..<it.to }?.lim ?: Cfg.defaultVmax
            Tt(pj.d, q.v, q.free, lim, q.name)
        })
        tt.sortBy { it.d }
        for ((i, q) in tt.withIndex()) {
            val a = tt.getOrNull(i - 1); val b = tt.getOrNull(i + 1)
            q.from = if (a != null) max((a.d + q.d) / 2, q.d - 5000) else max(0.0, q.d - 5000)
            q.to = if (b != null) (q.d + b.d) / 2 else track.length
            q.to = min(q.to, q.d + 5000)
        }
    }

    private fun mean(a: Piece, b: Piece) = ((a.v ?: 0.0) + (b.v ?: 0.0)) / 2

    /**
     * Lookups are half-open, so x equal to track.length finds nothing. The first match wins.
     */
    fun piece(x: Double) = pcs.firstOrNull { x >= it.from && x < it.to }
    fun ttAt(x: Double) = tt.firstOrNull { x >= it.from && x < it.to }
    fun fill(x: Double) = fills.firstOrNull { x >= it.from && x < it.to }

    // speed at the nearest motorway counter within 3 km heading the same way, not one of our own
    private fun near(
        counters: List<Counter>,
        own: Set<Int>,
        ramp: Regex,
        nowS: Double,
        p: LatLon,
        heading: Double,
    ): Double? = counters
        .filter {
            it.id !in own && it.motorway && it.heading != null && !ramp.containsMatchIn("${it.dir} ${it.name}")
                && !it.name.startsWith("MT ") && !it.name.startsWith("R ")
                && distanceM(p.lat, p.lon, it.lat, it.lon) <= 3000
                && angleDiff(it.heading, heading) <= 45
        }
        .sortedBy { distanceM(p.lat, p.lon, it.lat, it.lon) }
        .firstNotNullOfOrNull { c ->
            val lim = limitKmh(c) ?: Cfg.defaultVmax
            val lv = level(c, Instant.fromEpochSeconds(nowS.toLong()))
            // A FREE counter is counted at its limit, not at its measured speed.
            if (lv == Level.NODATA) null else if (lv == Level.FREE) lim.toDouble() else c.now?.speed
        }

    // quota-weighted speed of the priced ring pieces nearest to p along each ring that
    // passes within 1 km of it, at most 8 km away: down → pieces after p, else before it
    private fun ringSide(rings: List<Profile>, p: LatLon, down: Boolean): Double? {
        val parts = rings.mapNotNull { rp ->
            val pj = rp.track.project(p.lat, p.lon)
            if (pj == null || pj.off > 1000) return@mapNotNull null
            val len = rp.track.length
            rp.pcs.filter { it.v != null && it.cls != Level.NODATA }
                .map { sq ->
                    val gap = if (down) (sq.d - pj.d + len) % len
                              else (pj.d - sq.d + len) % len
                    sq to gap
                }.filter { it.second <= 8000 }.minByOrNull { it.second }?.first
        }
        if (parts.isEmpty()) return null
        // A piece with a null or non-positive q weighs 1.
        val w = parts.sumOf { part -> part.q?.takeIf { it > 0 } ?: 1.0 }
        return parts.sumOf { part -> (part.q?.takeIf { it > 0 } ?: 1.0) * part.v!! } / w
    }

    // state at x, t minutes ahead
    fun forecast(x: Double, t: Double): State {
        val p = piece(x)
        // no own number here: probe points first, then fills
        if (p == null || p.cls == Level.NODATA || p.v == null) {
            // A probe at 95% or more of its own free-flow speed counts as FREE, whatever the
            // limit.
            ttAt(x)?.let { return State(if (it.free != null && it.v >= it.free * 0.95) Level.FREE else classOf(it.v, it.lim), it.v, it.lim) }
            fill(x)?.let { return State(classOf(it.v, it.lim), it.v, it.lim) }
        }
        if (p == null) return State(Level.NODATA, null, null)
        // slowed traffic: extrapolate the speed trend, damped, between 3 km/h and 1.15 × limit
        if (p.cls != Level.NODATA && p.cls != Level.FREE && p.v != null && p.slope != null && t > 0) {
            // With v 40, slope -2 per minute and t 10, the result is 40 − 2·10·0.3 = 34.
            val v2 = max(3.0, min(p.lim * 1.15, p.v + p.slope * t * Cfg.trendDamp))
            return State(classOf(v2, p.lim), v2, p.lim)
        }
        return State(p.cls, p.v, p.lim)
    }

    // recommended speed at x; t0 = minutes ahead, passed to forecast
    fun recommend(x: Double, t0: Double = 0.0): Rec {
        val here = forecast(x, t0)
        val lim = here.lim ?: Cfg.defaultVmax
        // nothing known here at all
        if (here.cls == Level.NODATA
            && piece(x) == null && fill(x) == null && ttAt(x) == null) return Rec(null, Level.NODATA, "nodata")
        if (here.cls != Level.RED && here.cls != Level.YELLOW) {
            // nearest jam ahead within 20 km
            val j = jams.filter {
                // Jams whose head is already behind x are ignored. Inside a jam the distance is 0.
                it.head > x && max(0.0, it.tail - x) <= Cfg.influenceMaxM
            }
                .minByOrNull { max(0.0, it.tail - x) }
                ?: return Rec(lim, Level.GREEN, "limit")
            val dd = max(0.0, j.tail - x)
            // under 3 km from the jam's tail: jam speed; from 3 km to 20 km: rising from the target to the limit
            val vJ = j.v ?: 30.0
            if (dd < Cfg.influenceMinM) return Rec(recommended(lim, vJ), Level.RED, "late", dd)
            // f runs from 0 at 3 km to 1 at 20 km. With lim 130, vJ 40 (target 60) and dd 11500, f
            // is 0.5, giving 95, which is floored to 90. That is YELLOW, since 90 < 104.
            val f = (dd - Cfg.influenceMinM) / (Cfg.influenceMaxM - Cfg.influenceMinM)
            val target = max(Cfg.recMinKmh.toDouble(), vJ)
            val v = min(lim, (floor(((lim - target) * f + target) / 10) * 10).toInt())
            return Rec(v, if (v >= lim * Cfg.greenRatio) Level.GREEN else Level.YELLOW, "approach", dd)
        }
        return Rec(recommended(lim, here.v), here.cls, "traffic")
    }

    // minutes to drive from d0 to d1 (m), starting t0 minutes ahead, in 250 m steps;
    // without a speed the limit is used, else 100 km/h
    fun travelMin(d0: Double, d1: Double, t0: Double): Double {
        var t = 0.0
        var x = d0
        while (x < d1) {
            val st = min(250.0, d1 - x)
            // Each step is read at its midpoint and at the time already spent, so later steps use
            // later forecasts.
            val s = forecast(x + st / 2, t0 + t)
            // A 5 km/h floor keeps near-zero speeds from giving huge times. 250 m at 100 km/h adds
            // 0.15 min.
            val spd = max(5.0, s.v ?: s.lim?.toDouble() ?: 100.0)
            t += (st / 1000) / spd * 60
            x = x + st
        }
        return t
    }

    // the track in 250 m steps, merged into runs of equal key and estimate source
    fun runs(t: Double, key: (State) -> String): List<Run> {
        val out = ArrayList<Run>()
        var x = 0.0
        while (x < track.length) {
            val st = min(Cfg.stripeStepM, track.length - x)
            val d0 = x
            val mid = x + st / 2
            val k = key(forecast(mid, t))
            val p = piece(mid)
            // Both own counter data and no data at all give "", so runs split only by key there.
            val est = if (p != null && p.cls != Level.NODATA && p.v != null) ""
                else if (ttAt(mid) != null) "tt" else if (fill(mid) != null) "est" else ""
            val last = out.lastOrNull()
            if (last != null && last.key == k && last.est == est) out[out.size - 1] = last.copy(d1 = d0 + st)
            else out.add(Run(d0, d0 + st, k, est))
            x = x + st
        }
        return out
    }
}
