package si.quanovio.antiguzba

/** One reported segment: a time contribution plus the level pressing on it. */
class Piece(
    val c: Counter,
    val d: Double,
    val lim: Int,
    val cls: Level,
    val v: Double?,
    val slope: Double?,
    val q: Double? = null,
) {
    /**
     * Both values start at 0.0 and are assigned after construction.
     */
    var from = 0.0
    var to = 0.0
}
