/*
 * Pairs a nullable kmh with a Level and a reason. distM defaults to null.
 */
package si.quanovio.antiguzba

data class Rec(val kmh: Int?, val cls: Level, val reason: String, val distM: Double? = null)
