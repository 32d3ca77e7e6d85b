/*
 * Holds a distance d along a track, an offset off and a heading.
 */
package si.quanovio.antiguzba

data class Proj(val d: Double, val off: Double, val heading: Double)
