/*
 * Holds a radar frame: a valid string, a url, and doubles s, w, n, e.
 */
package si.quanovio.antiguzba

data class RadarFrame(val valid: String, val url: String, val s: Double, val w: Double, val n: Double, val e: Double)
