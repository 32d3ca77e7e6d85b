package si.quanovio.antiguzba

/** The stretch of [track] between distances [d0] and [d1]. */
data class Cover(
    val track: Track,
    val d0: Double,
    val d1: Double,
)
