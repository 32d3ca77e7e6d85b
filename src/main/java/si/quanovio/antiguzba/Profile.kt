package si.quanovio.antiguzba

/** Speed band relative to the limit: green ≥80% of limit, yellow ≥50%, red below; no data when v is null. */
fun classOf(v: Double?, lim: Int) = when {
    v == null       -> Level.NODATA
    // With lim 50, a speed of 40 is green, 25 is yellow and 24.9 is red.
    v >= lim * 0.8  -> Level.GREEN
    v >= lim * 0.5  -> Level.YELLOW
    else            -> Level.RED
}

/** The legend colour a state is drawn in: free, green, yellow, red or nodata. */
fun band(s: State): String = s.cls.name.lowercase()

/** Recommended speed from the traffic ahead: the road limit when the speed ahead is unknown or at least 80% of
 *  the limit, otherwise the speed rounded DOWN to the 10 km/h ladder and capped at the limit, or null when that
 *  target is under 30. */
fun recommended(lim: Int, speedAhead: Double?): Int? {
    if (speedAhead == null || speedAhead >= lim * 0.8) return lim
    // With lim 90, 47.5 ahead gives 40, while 29 ahead gives 20, which returns null.
    val rec = (kotlin.math.floor(speedAhead / 10) * 10).toInt()
    return if (rec < 30) null else minOf(rec, lim)
}

/** Median of a non-empty list. */
internal fun median(xs: List<Double>): Double {
    val s = xs.sorted(); val n = s.size
    // An even count averages the two middle values, so [1, 2, 3, 4] gives 2.5. An empty list
    // throws.
    return if (n % 2 == 1) s[n / 2] else (s[n / 2 - 1] + s[n / 2]) / 2.0
}
