package si.quanovio.antiguzba

/**
 * Planning state for one target place.
 *
 *   line      – route polyline
 *   totalMin  – total time in minutes
 *   mwKm      – distance in km
 *   track     – chosen track, or null
 *   dOn       – distance to the start of the track
 *   dOff      – distance to the end of the track
 *   routeName – route name, or null
 *   covers    – cover entries along `line`.
 *   localSigns – local signs for the chosen track.
 */
data class Plan(
    val place: Place, val line: List<LatLon>, val totalMin: Double,
    val mwKm: Double, val track: Track?, val dOn: Double, val dOff: Double,
    val routeName: String?, val covers: List<Cover> = emptyList(), val localSigns: List<LocalSign> = emptyList(),
)
