/*
 * Immutable location sample: coordinates, optional speed, bearing and accuracy, plus timestamp.
 */
package si.quanovio.antiguzba

data class Fix(val lat: Double, val lon: Double, val speedKmh: Double?, val bearing: Double?, val accuracyM: Double?, val timeMs: Long)
