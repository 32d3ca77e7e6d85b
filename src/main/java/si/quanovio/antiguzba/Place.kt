/*
 * Immutable record of one saved place; every field after the first six has a default.
 */
package si.quanovio.antiguzba

data class Place(
    val id: Long,
    val name: String,
    val lat: Double,
    val lon: Double,
    val arriveMin: Int,
    val days: Set<Int>,
    val date: String? = null,  // ISO YYYY-MM-DD — one-off
    val alarm: Boolean = false,
    val lead: Int = 0,
    val snooze: Int = 10,
    val coord: Boolean = false,
    val earlyMax: Int = 20,
    val lateMax: Int = 15,
    val voice: Boolean = false
) {
    /**
     * True exactly for dated, one-off entries.
     */
    val once: Boolean get() = date != null
}
