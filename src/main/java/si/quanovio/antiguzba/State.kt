/*
 * Bundles a Level with a nullable Double v and a nullable Int lim.
 */
package si.quanovio.antiguzba

data class State(val cls: Level, val v: Double?, val lim: Int?)
