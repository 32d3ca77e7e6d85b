/*
 * Immutable value: a named position with optional heading, at, v and optional free.
 */
package si.quanovio.antiguzba

data class TtPoint(
    val name: String, val lat: Double, val lon: Double,
    val heading: Double?, val at: String,
    val v: Double,
    val free: Double?,
)
