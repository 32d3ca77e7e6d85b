/*
 * Pairs a LatLon coordinate with a heading value.
 */
package si.quanovio.antiguzba

data class TrackPoint(val p: LatLon, val heading: Double)
