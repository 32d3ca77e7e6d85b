package si.quanovio.antiguzba

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * A missing key, JSON null, a non-integer or an out-of-range value gives null.
 */
private fun optionalInt(o: JsonObject, k: String): Int? =
    (o[k] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.intOrNull

/**
 * Returns null only when id or depart_min is unusable; other bad fields become null. jam_p parses
 * from text, so quoted numbers work.
 */
fun offerIn(o: JsonObject): OfferIn? = OfferIn(
    id = (o["id"] as? JsonPrimitive)?.longOrNull ?: return null,
    depart = optionalInt(o, "depart_min") ?: return null,
    earlier = optionalInt(o, "earlier_min"),
    later = optionalInt(o, "later_min"),
    bottleneck = (o["bottleneck"] as? JsonPrimitive)?.contentOrNull,
    answer = (o["answer"] as? JsonPrimitive)?.contentOrNull,
    pass = optionalInt(o, "pass_min"),
    winFrom = optionalInt(o, "win_from"),
    winTo = optionalInt(o, "win_to"),
    margin = optionalInt(o, "margin"),
    chosen = optionalInt(o, "chosen_min"),
    jamP = (o["jam_p"] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull(),
)
