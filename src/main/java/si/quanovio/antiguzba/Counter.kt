package si.quanovio.antiguzba

/**
 * A traffic counter with its current reading.
 *
 * @param heading compass heading, if known
 */
data class Counter(
    val id: Int,
    val name: String,
    val road: String,
    val dir: String,
    val lat: Double,
    val lon: Double,
    val vmax: Int?,
    val lanes: Int,
    val now: Reading?,
    val heading: Double? = null,
) {
    /**
     * The AC- and HC- road prefixes are matched case-sensitively; any other road is false.
     */
    val motorway: Boolean get() = road.startsWith("AC-") || road.startsWith("HC-")
}
