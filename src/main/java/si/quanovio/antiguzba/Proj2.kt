package si.quanovio.antiguzba

/**
 * As a data class, equality covers both p and heading.
 */
data class Proj2(val p: LatLon, val heading: Double)
