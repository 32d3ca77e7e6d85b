/*
 * A plain class rather than a data class, so equality is by identity: LatLon line, seconds,
 * meters, moves.
 */
package si.quanovio.antiguzba

class RoadRoute(val line: List<LatLon>, val seconds: Double, val meters: Double, val moves: IntArray)
