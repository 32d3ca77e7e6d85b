package si.quanovio.antiguzba

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.ArrayList
import kotlin.math.abs
import kotlin.math.max
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Roads {
    private const val FILE = "roads-si.bin.gz"
    private const val LOCAL_R = 1500.0

    var graph by mutableStateOf<RoadGraph?>(null)
        private set
    var store: BlobStore? = null
    val worker: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
    private var loading = false

    // graf cest naloži iz shrambe ali ga prenese in shrani, razpakira na workerju
    suspend fun ensure(api: Api) {
        val st = store ?: return
        if (graph != null || loading) return
        loading = true
        try {
            graph = withContext(worker) {
                val blob = st.read(FILE) ?: api.bytes("download/$FILE")
                    .also { st.write(FILE, it) }
                // Cached plans depend on the graph, so they are dropped when it is replaced.
                cache.clear()
                // A stored file that doesn't unpack or parse is emptied, so the next try downloads it.
                runCatching { RoadGraph(st.gunzip(blob)) }.onFailure { st.write(FILE, ByteArray(0)) }.getOrNull()
            }
        } catch (e: Exception) {
            // napaka pri nalaganju: graf ostane prazen, poskusimo znova naslednjic
        } finally {
            loading = false
        }
    }

    // === lokalni promet ===
    // lista [share, weight]
    private var local = HashMap<Int, DoubleArray>()

    fun setLocalTraffic(g: RoadGraph, counters: List<Counter>, tt: List<TtPoint>) {
        val out = HashMap<Int, DoubleArray>()
        val now = Clock.System.now()
        for (c in counters) {
            if (c.motorway) continue
            val kmh = c.now?.speed ?: continue
            if (level(c, now) == Level.NODATA) continue
            put(g, out, c.lat, c.lon, c.heading, kmh) { g.eSpeed[it].toDouble() }
        }
        for (p in tt) {
            val ss = p.free ?: continue
            // The base is fixed at 100, so the share equals v divided by free.
            put(g, out, p.lat, p.lon, p.heading, p.v / ss * 100.0) { 100.0 }
        }
        local = out
        cache.clear()
    }

    private fun put(
        g: RoadGraph,
        out: HashMap<Int, DoubleArray>,
        lat: Double,
        lon: Double,
        heading: Double?,
        v: Double,
        base: (Int) -> Double,
    ) {
        for (e in g.edgesNear(lat, lon, LOCAL_R)) {
            // Edges with bit 2 set and bit 4 clear never receive local traffic.
            if (g.eFlags[e] and 2 != 0 && g.eFlags[e] and 4 == 0) continue
            val (m, h) = g.middle(e)
            val d = distanceM(lat, lon, m.lat, m.lon)
            if (d > LOCAL_R) continue
            val moves = buildList {
                // brez smeri: obe smeri (razen enosmerne)
                if (heading == null || angleDiff(h, heading) <= 50.0) add(e * 2)
                if (g.eFlags[e] and 1 == 0) {
                    if (heading != null) {
                        if (angleDiff((h + 180.0) % 360.0, heading) <= 50.0) add(e * 2 + 1)
                    } else add(e * 2 + 1)
                }
            }
            // The share is clamped to 0.15..1.0, so a stopped counter still leaves 15 % of the
            // base speed.
            val share = (v / base(e)).coerceIn(0.15, 1.0)
            // The weight falls linearly from 1 at the source to 0 at LOCAL_R, so 750 m gives 0.5.
            val w = 1.0 - d / LOCAL_R
            for (mv in moves) {
                val old = out[mv]
                // The nearest source (highest weight) wins for each move.
                if (old == null || w > old[1]) out[mv] = doubleArrayOf(share, w)
            }
        }
    }

    // null = ni dovolj zanesljivih lokalnih podatkov
    fun localShare(move: Int): Double? = local[move]?.takeIf { it[1] > 0.5 }?.get(0)

    // lokalni speed ali pa 85 % osnove ce ni lokalnih podatkov
    fun localKmh(g: RoadGraph, move: Int): Double {
        val base = g.eSpeed[move shr 1]
        val l = local[move] ?: return base * 0.85
        // The share is blended toward 0.85 by weight, so share 0.5 with weight 0.8 gives
        // base*0.57.
        return base * (0.85 + (l[0] - 0.85) * l[1])
    }

    // profil, razdalja na njegovi trasi in hitrost tam
    class Mw(val pr: Profile, val d: Double, val kmh: Double?)

    private val mw = HashMap<Int, Mw?>()
    private val boxes = HashMap<Track, DoubleArray>()
    private var mwFor: List<Profile>? = null

    private fun box(t: Track): DoubleArray = doubleArrayOf(
        t.pts.minOf { it.lat } - 0.0015,
        t.pts.maxOf { it.lat } + 0.0015,
        t.pts.minOf { it.lon } - 0.002,
        t.pts.maxOf { it.lon } + 0.002,
    )

    fun mwOf(g: RoadGraph, move: Int, profiles: List<Profile>): Mw? {
        // cache velja le za isti seznam profilov
        if (mwFor !== profiles) {
            mw.clear(); mwFor = profiles
        }
        // A contains check is used because a null result is cached too.
        if (move in mw) return mw[move]
        val e = move shr 1
        val pts = g.points(e).let { if (move and 1 == 1) it.reversed() else it }
        val i = pts.size - 1
        // The segment around the middle point is used, so the edge needs at least two points.
        val a = pts[i / 2]; val b = pts[i / 2 + 1]
        val mid = LatLon((a.lat + b.lat) / 2, (a.lon + b.lon) / 2)
        val hd = bearing(a.lat, a.lon, b.lat, b.lon)
        var out: Mw? = null
        // Only projections within 60 off are accepted, and an equal offset from a later profile
        // replaces the earlier one.
        var bestOff = 60.0
        for (pr in profiles) {
            val bb = boxes.getOrPut(pr.track) { box(pr.track) }
            if (mid.lat < bb[0] || mid.lat > bb[1] || mid.lon < bb[2] || mid.lon > bb[3]) continue
            val p = pr.track.project(mid.lat, mid.lon, hd, 45.0) ?: continue
            if (p.off > bestOff) continue
            bestOff = p.off
            val f = pr.forecast(p.d, 0.0)
            out = Mw(pr, p.d, f.v ?: f.lim?.toDouble())
        }
        mw[move] = out
        return out
    }

    // majhen cache planov, najvec 64, najstarejsi gre ven
    val cache = LinkedHashMap<String, Plan?>()
    fun cached(key: String, make: () -> Plan?): Plan? {
        if (key in cache) return cache[key]
        val p = make()
        cache[key] = p
        // Eviction follows insertion order, so reading an entry does not keep it longer.
        if (cache.size > 64) cache.remove(cache.keys.first())
        return p
    }
}

/**
 * Fastest route between two snapped points. A* over the graph's nodes: every edge costs its length
 * over the speed [kmh] gives for it (at least 5 km/h). One-way edges are ridden A→B only. The
 * heuristic assumes no road is faster than 130 km/h. Returns null when the target can't be reached.
 */
fun RoadGraph.route(
  s: RoadGraph.Snap, to: RoadGraph.Snap,
  kmh: (e: Int, back: Boolean) -> Double,
): RoadRoute? {
  // Edge flag bit 0 marks a one-way edge.
  val n = nLat.size
  fun oneway(e: Int) = eFlags[e] and 1 != 0
  fun speed(e: Int, back: Boolean) = max(5.0, kmh(e, back)) / 3.6       // m/s, floored so a speed of 0 can't stall the search
  // Both points on the same edge and reachable along it: no graph search needed
  if (s.e == to.e && (to.t >= s.t || !oneway(s.e))) {
    val sec = abs(to.t - s.t) / speed(s.e, to.t < s.t)
    // Refs hold edge·2, plus 1 when the edge is ridden B→A, the same encoding as prev.
    return RoadRoute(listOf(s.p) + cut(s.e, s.t, to.t) + to.p, sec, abs(to.t - s.t), intArrayOf(s.e * 2 + if (to.t < s.t) 1 else 0))
  }
  val dist = FloatArray(n) { Float.MAX_VALUE }
  val prev = IntArray(n) { -1 }                            // move (edge·2 | ridden B→A) that reached the node; -2 / -3 = left the start edge at B / A
  val tLat = to.p.lat; val tLon = to.p.lon
  // seconds to the target at 130 km/h
  fun h(v: Int) = distanceM(nLat[v] / 1e6, nLon[v] / 1e6, tLat, tLon) / 36.11111111111111
  val heap = MinHeap()
  fun push(v: Int, d: Double, mv: Int) { if (d < dist[v]) { dist[v] = d.toFloat(); prev[v] = mv; heap.add(h(v) + d, v) } }
  val len0 = eLen[s.e].toDouble()
  // Leaving at B costs the rest of the start edge: with a length of 120 m and t = 20 m, 100 m are
  // ridden.
  push(eB[s.e], (len0 - s.t) / speed(s.e, false), -2)
  if (!oneway(s.e)) push(eA[s.e], s.t / speed(s.e, true), -3)
  val lenT = eLen[to.e].toDouble()
  var bestEnd = Double.MAX_VALUE
  var endNode = -1
  var atB = false                                          // the target edge is entered at its B end
  var settled = 0
  while (heap.size > 0) {
    val (f, v) = heap.poll()
    if (f >= bestEnd) break                                // nothing left in the heap can beat the best end
    val dv = dist[v].toDouble()
    // f minus h(v) gives back the cost that was pushed; dist is a Float, hence the tolerance.
    if (f - h(v) > dv + 0.001) continue                    // stale heap entry
    // Caps the work; a target end found before the cap is still returned.
    if (++settled > 400_000) break
    if (v == eA[to.e]) {                                   // reached the target edge's A end
      val c = to.t / speed(to.e, false) + dv
      if (c < bestEnd) { bestEnd = c; endNode = v; atB = false }
    }
    if (v == eB[to.e] && !oneway(to.e)) {                  // reached the target edge's B end
      val c = (lenT - to.t) / speed(to.e, true) + dv
      if (c < bestEnd) { bestEnd = c; endNode = v; atB = true }
    }
    for (k in adjStart[v] until adjStart[v + 1]) {
      val mv = adj[k]
      val e = mv shr 1
      val back = mv and 1 == 1
      val w = if (back) eA[e] else eB[e]
      push(w, eLen[e] / speed(e, back) + dv, mv)
    }
  }
  if (endNode < 0) return null
  val moves = ArrayList<Int>()
  var v = endNode
  // Walk back until the start marker (-2 or -3) takes the place of a move.
  while (prev[v] >= 0) {
    val mv = prev[v]
    moves.add(mv)
    val e = mv shr 1
    // A move ridden B→A came from the edge's B end.
    v = if (mv and 1 == 1) eB[e] else eA[e]
  }
  moves.reverse()
  val seed = prev[v] == -3                                // the start edge is left towards its A end
  val line = ArrayList<LatLon>()
  line.add(s.p)
  if (seed) line.addAll(cut(s.e, s.t, 0.0)) else line.addAll(cut(s.e, s.t, len0))
  var meters = if (seed) s.t else len0 - s.t
  for (mv in moves) { val e = mv shr 1; val pl = points(e); line.addAll(if (mv and 1 == 1) pl.reversed() else pl); meters += eLen[e] }
  // When entered at B, the target edge is ridden from its B end back to to.t.
  line.addAll(if (atB) cut(to.e, lenT, to.t) else cut(to.e, 0.0, to.t))
  line.add(to.p)
  meters += if (atB) lenT - to.t else to.t
  val refs = IntArray(moves.size + 2)
  refs[0] = s.e * 2 + (if (seed) 1 else 0)
  moves.forEachIndexed { i, mv -> refs[i + 1] = mv }
  refs[refs.size - 1] = to.e * 2 + (if (atB) 1 else 0)
  return RoadRoute(line, bestEnd, meters, refs)
}
