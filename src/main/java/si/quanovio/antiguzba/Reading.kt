/*
 * One reading: an at string, nullable flow and speed, and an integer status.
 */
package si.quanovio.antiguzba

data class Reading(val at: String, val flow: Int?, val speed: Double?, val status: Int)
