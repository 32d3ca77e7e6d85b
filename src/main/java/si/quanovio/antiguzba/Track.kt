/*
 * Measures a polyline by arc length and maps between distances along it and GPS positions. The
 * constructor fills cum once, and at, project and slice all read it. at turns a distance into an
 * interpolated point and its heading. project does the reverse, snapping a GPS fix to the nearest
 * segment. slice cuts the line between two distances.
 */
package si.quanovio.antiguzba

// Linija z dolžino loka za projekcijo GPS in rez poti med dvema razdaljama
class Track(val id: String, val name: String, val pts: List<LatLon>) {
    /**
     * cum[i] is the metres from pts[0] to pts[i], so it never decreases and cum[0] is 0. For
     * example, legs of 100 m and 150 m give [0, 100, 250].
     */
    val cum = DoubleArray(pts.size).also { c ->
        for (i in 1 until pts.size) c[i] = c[i - 1] + distanceM(pts[i-1].lat, pts[i-1].lon, pts[i].lat, pts[i].lon)
    }
    /**
     * Needs at least one point, because last() throws on an empty array.
     */
    val length: Double get() = cum.last()

    fun at(d0: Double): TrackPoint {
        val d = d0.coerceIn(0.0, length)
        var lo = 0; var hi = cum.size - 1
        // The binary search keeps cum[lo] <= d and ends with hi = lo + 1. With cum [0, 100, 250]
        // and d = 120, it ends with lo = 1 and hi = 2, so f = 20/150.
        while (hi - lo > 1) { val mid = (lo + hi) / 2; if (cum[mid] <= d) lo = mid else hi = mid }
        val a = pts[lo]; val b = pts[hi]
        val seg = cum[hi] - cum[lo]
        val f = if (seg > 0.0) (d - cum[lo]) / seg else 0.0
        return TrackPoint(LatLon(lat = a.lat + (b.lat - a.lat) * f, lon = a.lon + (b.lon - a.lon) * f),
            bearing(a.lat, a.lon, b.lat, b.lon))
    }

    fun project(lat: Double, lon: Double, heading: Double? = null, maxDeg: Double = 180.0): Proj? {
        // kx and ky convert degree offsets to metres near the fix. The fix becomes the origin of a
        // flat x/y plane.
        val kx = kotlin.math.cos(rad(lat)) * 6_371_008.8 * kotlin.math.PI / 180.0
        val ky = 111_195.08023353292
        var best: Proj? = null; var bestOff = Double.MAX_VALUE
        for (i in 0 until pts.size - 1) {
            val a = pts[i]; val b = pts[i + 1]
            val h = bearing(a.lat, a.lon, b.lat, b.lon)
            // Skips segments whose direction differs from the given heading by more than maxDeg.
            if (heading != null && angleDiff(h, heading) > maxDeg) continue
            val ax = (a.lon - lon) * kx; val ay = (a.lat - lat) * ky
            val bx = (b.lon - lon) * kx; val by = (b.lat - lat) * ky
            val dx = bx - ax; val dy = by - ay
            val l2 = dx * dx + dy * dy
            // t places the closest point on the segment, clamped to its ends.
            val t = if (l2 > 0) (-(ax * dx + ay * dy) / l2).coerceIn(0.0, 1.0) else 0.0
            val px = ax + dx * t; val py = ay + dy * t
            val off = kotlin.math.sqrt(px * px + py * py)
            if (off < bestOff) {
                bestOff = off
                best = Proj(cum[i] + (cum[i + 1] - cum[i]) * t, off, h)
            }
        }
        // Returns null when there are fewer than two points or every segment was filtered out.
        return best
    }

    fun slice(d0: Double, d1: Double): List<LatLon> {
        val out = mutableListOf(at(d0).p)
        // Keeps only vertices strictly inside (d0, d1), because the two ends are interpolated.
        for (i in pts.indices) if (cum[i] > d0 && cum[i] < d1) out += pts[i]
        out += at(d1).p
        return out
    }
}
