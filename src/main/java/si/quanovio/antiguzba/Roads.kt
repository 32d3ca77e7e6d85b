package si.quanovio.antiguzba

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
            put(g, out, c.lat, c.lon, c.heading, kmh.toDouble()) { g.eSpeed[it].toDouble() }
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
