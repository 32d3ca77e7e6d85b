package si.quanovio.antiguzba

/**
 * One offer as the core receives it. Fields are optional where the wire may
 * omit them.
 */
data class OfferIn(
    val id: Long,
    val depart: Int,
    val earlier: Int?,
    val later: Int?,
    val bottleneck: String?,
    val answer: String?,
    val pass: Int? = null,
    val winFrom: Int? = null,
    val winTo: Int? = null,
    val margin: Int? = null,
    val chosen: Int? = null,
    val jamP: Double? = null,
)
