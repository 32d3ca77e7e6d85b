/*
 * Spherical-Earth helpers: haversine distance, initial bearing, the smallest angle between two
 * headings, and a circle approximated as a lat/lon polygon.
 */
package si.quanovio.antiguzba

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Mean Earth radius in meters, used by distanceM.
 */
private const val R = 6_371_008.8

internal fun rad(d: Double) = PI * d / 180.0

private fun deg(r: Double) = r * 180.0 / PI

fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dp = rad(lat2 - lat1); val dl = rad(lon2 - lon1)
    val h = sin(dp / 2) * sin(dp / 2) + cos(rad(lat1)) * cos(rad(lat2)) * sin(dl / 2) * sin(dl / 2)
    // Haversine great-circle distance in meters.
    return 2.0 * R * atan2(sqrt(h), sqrt(1 - h))
}

/** bearing from (lat1, lon1) toward (lat2, lon2), degrees 0..360 */
fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val y = sin(rad(lon2 - lon1)) * cos(rad(lat2))
    val x = cos(rad(lat1)) * sin(rad(lat2)) - sin(rad(lat1)) * cos(rad(lat2)) * cos(rad(lon2 - lon1))
    // atan2 yields -180..180; adding 360 then taking mod 360 maps it to 0..360, e.g. -90 becomes
    // 270.
    return (deg(atan2(y, x)) + 360.0) % 360.0
}

/**
 * Example: a=350, b=10 gives d=340, which is folded to 20.
 */
fun angleDiff(a: Double, b: Double): Double { val d = abs(a - b) % 360.0; return if (d > 180.0) 360.0 - d else d }

/** closed polygon ring around a center, radius in meters */
fun circleRing(c: LatLon, radiusM: Double, n: Int = 72): List<LatLon> =
    (0..n).map { i ->
        val a = 2.0 * PI * i / n
        // Flat approximation with about 111320 m per degree of latitude and longitude scaled by
        // cos(lat); i runs 0..n, so the last point repeats the first.
        LatLon(c.lat + radiusM * cos(a) / 111_320.0, c.lon + radiusM * sin(a) / (111_320.0 * cos(rad(c.lat))))
    }
