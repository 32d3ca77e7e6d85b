/*
 * Immutable record: a position, a km/h value, a flag and a level.
 */
package si.quanovio.antiguzba

data class LocalSign(val p: LatLon, val kmh: Int, val low: Boolean, val lvl: Int)
