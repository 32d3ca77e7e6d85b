package si.quanovio.antiguzba

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

const val CONSENT = "2026-11-v1"

const val SITE = "https://app.example/"
/**
 * Matches UUID version 4: the third group starts with 4, the fourth with 8, 9, a or b; either
 * case.
 */
val CODE_RE = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-4[0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}")

// primitivna vrednost pod ključem, JsonNull šteje kot manjkajoča
private fun JsonObject.p(k: String): JsonPrimitive? = (this[k] as? JsonPrimitive)
    ?.takeIf { it !is JsonNull }
internal fun JsonObject.s(k: String): String? = p(k)?.content
internal fun JsonObject.d(k: String): Double? = p(k)?.doubleOrNull
/**
 * Falls back to truncating a double, so 3.7 reads as 3.
 */
internal fun JsonObject.i(k: String): Int? =
    p(k)?.intOrNull ?: p(k)?.doubleOrNull?.toInt()

/**
 * Poišče prvo kodo v obliki UUID v4 v besedilu in jo vrne z malimi črkami.
 */
fun findCode(s: String?): String? = s?.let { CODE_RE.find(it)?.value?.lowercase() }
fun codeLink(code: String) = SITE + "#/c/$code"
