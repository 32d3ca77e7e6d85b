/*
 * Parses the binary road graph into parallel arrays of nodes and edges. It builds a compressed
 * adjacency list of directed moves and a grid index that lists, for each 0.01° cell, the edges
 * whose segments reach it. Queries then work from these: an edge's points, a cut between two
 * distances, the midpoint, the edges near a point, and snapping a point onto the nearest suitably
 * headed edge. Everything is built once in init, and the query methods only read it.
 */
package si.quanovio.antiguzba

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * The road network that [Roads.ensure] downloads as `roads-si.bin.gz`. The file (after gunzip) is
 * little-endian, read with [LeReader]:
 *
 *     i32 magic 0x31475241 ("ARG1")
 *     i32 node count N, then N × (i32 lat, i32 lon) in microdegrees
 *     i32 edge count E, then E × (i32 a, i32 b, u8 flags, u8 km/h, i32 k, k × (i32 lat, i32 lon))
 *
 * where a and b are node ids and the k points are the geometry between A and B, in A→B order.
 * Flags: bit 0 one-way A→B, bit 1 motorway, bit 2 a motorway edge that still takes local traffic.
 * Lengths (metres) are measured along the geometry when the graph is read.
 */
class RoadGraph(bytes: ByteArray) {
    /**
     * Node coordinates in microdegrees, indexed by node id, as are nLon.
     */
    val nLat: IntArray
    val nLon: IntArray
    /**
     * Per-edge ends, flags, km/h and length in metres, all indexed by edge id.
     */
    val eA: IntArray
    val eB: IntArray
    val eFlags: IntArray
    val eSpeed: IntArray
    val eLen: FloatArray
    /** Moves leaving node v are adj[adjStart[v] until adjStart[v + 1]]: edge·2, +1 when ridden B→A. */
    val adjStart: IntArray
    val adj: IntArray
    /**
     * The inner points of edge e are pLat and pLon at pStart[e] until pStart[e + 1]. pStart[0] is
     * 0.
     */
    private val pStart: IntArray
    private val pLat: IntArray
    private val pLon: IntArray
    /**
     * Each cell lists an edge at most once, in edge order.
     */
    private val grid = HashMap<Long, MutableList<Int>>()

    /** A point snapped onto edge [e], [t] metres from its A end, [off] metres from where it was. */
    class Snap(val e: Int, val t: Double, val p: LatLon, val off: Double)

    init {
        val r = LeReader(bytes)
        // Fails before allocating anything if the first word is not MAGIC.
        require(r.i32() == MAGIC) { "not a road graph" }
        val n = r.i32()
        nLat = IntArray(n); nLon = IntArray(n)
        for (v in 0 until n) { nLat[v] = r.i32(); nLon[v] = r.i32() }
        val m = r.i32()
        eA = IntArray(m); eB = IntArray(m); eFlags = IntArray(m); eSpeed = IntArray(m); eLen = FloatArray(m)
        pStart = IntArray(m + 1)
        val lats = ArrayList<Int>(); val lons = ArrayList<Int>()
        for (e in 0 until m) {
            eA[e] = r.i32(); eB[e] = r.i32(); eFlags[e] = r.u8(); eSpeed[e] = r.u8()
            // Inner points of all edges are appended to one shared list. pStart records where each
            // edge's points end.
            repeat(r.i32()) { lats.add(r.i32()); lons.add(r.i32()) }
            pStart[e + 1] = lats.size
        }
        pLat = lats.toIntArray(); pLon = lons.toIntArray()
        // Counts the moves leaving each node: A always, and B only when the edge is two-way.
        val deg = IntArray(n + 1)
        for (e in 0 until m) {
            deg[eA[e]]++
            if (eFlags[e] and 1 == 0) deg[eB[e]]++
        }
        adjStart = IntArray(n + 1)
        // A prefix sum. For example, degrees 2, 1, 3 give adjStart 0, 2, 3, 6.
        for (v in 0 until n) adjStart[v + 1] = adjStart[v] + deg[v]
        adj = IntArray(adjStart[n])
        // The copy serves as per-node write cursors, so adjStart stays intact.
        val fill = adjStart.copyOf()
        for (e in 0 until m) {
            // Edge 5 becomes move 10 from A and move 11 from B. Dividing by 2 recovers the edge,
            // and the low bit gives the direction.
            adj[fill[eA[e]]++] = e * 2
            if (eFlags[e] and 1 == 0) adj[fill[eB[e]]++] = e * 2 + 1
        }
        for (e in 0 until m) {
            val pts = points(e)
            var len = 0.0
            for (i in 1 until pts.size) {
                // The length is the sum of distanceM between consecutive points, ends included.
                len += distanceM(pts[i - 1].lat, pts[i - 1].lon, pts[i].lat, pts[i].lon)
                // Every cell a segment's box touches lists the edge, so edgesNear finds it.
                for (cy in cell(minOf(pts[i - 1].lat, pts[i].lat))..cell(maxOf(pts[i - 1].lat, pts[i].lat)))
                    for (cx in cell(minOf(pts[i - 1].lon, pts[i].lon))..cell(maxOf(pts[i - 1].lon, pts[i].lon))) {
                        val l = grid.getOrPut(key(cy, cx)) { ArrayList() }
                        // Segments of one edge are indexed in sequence, so checking the last entry
                        // is enough to stop an edge being listed twice in a cell.
                        if (l.lastOrNull() != e) l.add(e)
                    }
            }
            eLen[e] = len.toFloat()
        }
    }

    /** The geometry of edge [e] from A to B, both ends included. */
    fun points(e: Int): List<LatLon> {
        // Capacity for the inner points plus both end nodes.
        val out = ArrayList<LatLon>(pStart[e + 1] - pStart[e] + 2)
        out.add(node(eA[e]))
        for (i in pStart[e] until pStart[e + 1]) out.add(LatLon(pLat[i] / 1e6, pLon[i] / 1e6))
        out.add(node(eB[e]))
        return out
    }

    private fun node(v: Int) = LatLon(nLat[v] / 1e6, nLon[v] / 1e6)

    /** Geometry points strictly between [t0] and [t1] metres along [e], in travel order. */
    fun cut(e: Int, t0: Double, t1: Double): List<LatLon> {
        val pts = points(e)
        val out = ArrayList<LatLon>()
        var d = 0.0
        // Distances are measured from A. Only points strictly inside the range are kept, so the
        // ends at t0 and t1 themselves are left out.
        for (i in pts.indices) {
            if (i > 0) d += distanceM(pts[i - 1].lat, pts[i - 1].lon, pts[i].lat, pts[i].lon)
            if (d > minOf(t0, t1) && d < maxOf(t0, t1)) out.add(pts[i])
        }
        // When t1 < t0 the travel runs B→A. For example, with t0 = 300 and t1 = 100, the points at
        // 150 and 250 are returned as 250, 150.
        if (t1 < t0) out.reverse()
        return out
    }

    /** Edges with geometry within about [r] metres of the point. */
    fun edgesNear(lat: Double, lon: Double, r: Double): List<Int> {
        val dLat = r / 111_320.0
        // Degrees of longitude shrink with cos(lat), so the box widens in longitude away from the
        // equator.
        val dLon = r / (111_320.0 * cos(rad(lat)))
        val out = LinkedHashSet<Int>()
        for (cy in cell(lat - dLat)..cell(lat + dLat))
            // The box is rounded out to whole cells, so edges somewhat beyond r can be returned.
            // The set removes duplicates across cells and keeps the order first seen.
            for (cx in cell(lon - dLon)..cell(lon + dLon)) grid[key(cy, cx)]?.let { out.addAll(it) }
        return out.toList()
    }

    /** The point halfway along [e] and the A→B heading there. */
    fun middle(e: Int): Pair<LatLon, Double> {
        val pts = points(e)
        val half = eLen[e] / 2.0
        var d = 0.0
        for (i in 1 until pts.size) {
            val a = pts[i - 1]; val b = pts[i]
            val s = distanceM(a.lat, a.lon, b.lat, b.lon)
            // Stops at the segment that reaches half the length, or at the last one. A zero-length
            // segment gives its start point.
            if (d + s >= half || i == pts.size - 1) {
                val f = if (s > 0) ((half - d) / s).coerceIn(0.0, 1.0) else 0.0
                return LatLon(a.lat + (b.lat - a.lat) * f, a.lon + (b.lon - a.lon) * f) to bearing(a.lat, a.lon, b.lat, b.lon)
            }
            d += s
        }
        return pts[0] to 0.0
    }

    /**
     * The nearest point on any edge within [SNAP_M]. With a [heading], only segments ridden within
     * [Cfg.indexHeadingTolDeg] of it count (either way on a two-way edge). Null when none is near.
     */
    fun snap(lat: Double, lon: Double, heading: Double? = null): Snap? {
        // Flat local metres around the point, as in Track.project.
        val kx = cos(rad(lat)) * 6_371_008.8 * Math.PI / 180.0
        // Metres per degree of latitude on the same 6,371,008.8 m radius used for kx.
        val ky = 111_195.08023353292
        var best: Snap? = null
        for (e in edgesNear(lat, lon, SNAP_M)) {
            val pts = points(e)
            var d = 0.0
            for (i in 1 until pts.size) {
                val a = pts[i - 1]; val b = pts[i]
                val s = distanceM(a.lat, a.lon, b.lat, b.lon)
                val h = bearing(a.lat, a.lon, b.lat, b.lon)
                // A reversed heading is accepted only on a two-way edge.
                val along = heading == null || angleDiff(h, heading) <= Cfg.indexHeadingTolDeg ||
                    (eFlags[e] and 1 == 0 && angleDiff((h + 180.0) % 360.0, heading) <= Cfg.indexHeadingTolDeg)
                if (along) {
                    val ax = (a.lon - lon) * kx; val ay = (a.lat - lat) * ky
                    val dx = (b.lon - a.lon) * kx; val dy = (b.lat - a.lat) * ky
                    val l2 = dx * dx + dy * dy
                    // The projection of the point onto the segment, clamped to its ends.
                    val f = if (l2 > 0) (-(ax * dx + ay * dy) / l2).coerceIn(0.0, 1.0) else 0.0
                    val px = ax + dx * f; val py = ay + dy * f
                    val off = sqrt(px * px + py * py)
                    // A strict less-than keeps the first segment found among equal offsets. t is
                    // the distance along the segments plus the fraction of this one.
                    if (off <= SNAP_M && (best == null || off < best.off))
                        best = Snap(e, d + s * f, LatLon(a.lat + (b.lat - a.lat) * f, a.lon + (b.lon - a.lon) * f), off)
                }
                d += s
            }
        }
        return best
    }

    /**
     * floor sends negative degrees to the lower cell, so -0.005 falls in cell -1 rather than 0.
     */
    private fun cell(deg: Double) = floor(deg / CELL).toInt()
    /**
     * The row goes in the high 32 bits and the column is masked into the low 32 bits, so a
     * negative column cannot spill into the row.
     */
    private fun key(cy: Int, cx: Int) = (cy.toLong() shl 32) or (cx.toLong() and 0xffffffffL)

    companion object {
        const val MAGIC = 0x31475241
        // Cells are 0.01°, about 1.1 km in latitude.
        private const val CELL = 0.01
        // Snapping searches and accepts up to 5 km from the point.
        private const val SNAP_M = 5_000.0
    }
}
