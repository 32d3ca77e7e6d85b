/*
 * Builds what the map shows for each MapLayer. layerJson turns a list of JSON objects into a
 * GeoJSON FeatureCollection string, where each point carries the object's position in the list, a
 * short label and a colour picked per layer. layerItems gets that list from a JSON array.
 * LayerCard draws a Compose card for one chosen object, with fields that depend on the layer.
 * reportText takes the "html" fragments of a report, turns br and closing p tags into line breaks,
 * strips the other tags, decodes five entities and joins the trimmed, non-blank lines.
 */
package si.quanovio.antiguzba

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.roundToInt
import kotlin.time.Clock

// oznake opreme počivališč
private val FAC = mapOf(
    "fuel" to "\u26fd", "lpg" to "LPG", "shop" to "\ud83d\uded2", "bar" to "\u2615",
    "restaurant" to "\ud83c\udf7d", "wc" to "WC", "shower" to "\ud83d\udebf",
    "camper" to "\ud83d\ude90", "playground" to "\ud83d\udedd",
    "atm" to "\ud83c\udfe7", "wifi" to "Wi-Fi", "rest" to "\ud83e\ude91"
)

/**
 * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled
 * again; a"b becomes a\"b. Only the label text goes through it, because the colours and numbers
 * placed in the JSON are fixed or numeric.
 */
private fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")

/* --- GeoJSON za dane postavke (točka = geometrija, lastnosti v opombah kart) --- */
fun layerJson(l: MapLayer, items: List<JsonObject>): String {
    // The index i is the position in the full items list, so objects skipped for lacking a
    // coordinate leave the other objects' "i" values unchanged.
    val feats = items.mapIndexedNotNull { i, o ->
        val lat = o.d("lat") ?: return@mapIndexedNotNull null
        val lon = o.d("lon") ?: return@mapIndexedNotNull null
        // Each branch yields a pair of the marker label text and a hex colour.
        val (txt, color) = when (l) {
            MapLayer.CAMERAS -> "" to "#334155"
            MapLayer.REST -> "P" to "#1d4ed8"
            MapLayer.CHARGERS -> {
                // Missing values count as 0, so a charger with no kw gets no label, and one with
                // no known count gets the grey colour.
                val peak = o.d("kw") ?: 0.0; val free = o.d("free")?.toInt() ?: 0; val known = o.d("known")?.toInt() ?: 0
                (if (peak >= 50) peak.roundToInt().toString() else "") to
                    when { known == 0 -> "#64748b"; free > 0 -> "#16a34a"; else -> "#dc2626" }
            }
            // An object counts as icy when the temperature is at or below 1.0, when precip
            // contains "freez", or when surface contains "ice", ignoring case. For example, a temp
            // of 0.6 gives the label "1°" and the icy colour.
            MapLayer.WEATHER -> {
                val temp = o.d("temp")
                val icy = (temp != null && temp <= 1.0) ||
                    (o.s("precip")?.contains("freez", true) == true) ||
                    (o.s("surface")?.contains("ice", true) == true)
                (if (temp != null) "${temp.roundToInt()}°" else "") to (if (icy) "#0ea5e9" else "#0f766e")
            }
            // gust comes as a string. If it can't be parsed, the result is null, which gives an
            // empty label and grey. "63.4" gives "63" and amber, because it is at least 50 but
            // below 80.
            MapLayer.WIND -> {
                val gust = o.s("gust")?.toDoubleOrNull()
                (gust?.roundToInt()?.toString() ?: "") to
                    when { gust == null -> "#64748b"; gust >= 80 -> "#dc2626"; gust >= 50 -> "#f59e0b"; else -> "#0f766e" }
            }
        }
        """{"type":"Feature","properties":{"i":$i,"t":"${esc(txt)}","c":"$color"},"geometry":{"type":"Point","coordinates":[$lon,$lat]}}"""
    }
    // Coordinates are written as [lon, lat], which is GeoJSON's order. An empty feature list still
    // gives a valid, empty collection.
    return """{"type":"FeatureCollection","features":[${feats.joinToString(",")}]}"""
}

/**
 * A null or non-array element gives an empty list, and any array entries that are not objects are
 * dropped.
 */
fun layerItems(e: JsonElement?): List<JsonObject> = (e as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()

/**
 * dry, wet and moist map to localized labels; any other surface key is shown as it is.
 */
private fun surface(k: String) = when (k) { "dry" -> S.surfDry; "wet", "moist" -> S.surfWet; else -> k }

/* --- kartica klikane postavke --- */
@Composable
fun LayerCard(api: Api, l: MapLayer, o: JsonObject, onClose: () -> Unit) {
    // The card's content is capped at 420dp high and scrolls beyond that.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(10.dp).heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val title = when (l) {
                // The English title is used unless L.current is "sl". If that field is missing,
                // the card falls back to "title", then to an empty string.
                MapLayer.CAMERAS -> (if (L.current == "sl") o.s("title") else o.s("title_en")) ?: o.s("title") ?: ""
                MapLayer.REST -> (if (L.current == "sl") o.s("name") else o.s("name_en")) ?: o.s("name") ?: ""
                else -> o.s("name") ?: ""
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An empty title is replaced by the layer's own label.
                Text(title.ifEmpty { l.label }, fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = onClose) { Text("✕") }
            }
            when (l) {
                MapLayer.CAMERAS -> {
                    o.s("text")?.let { Text(it, fontSize = 12.sp) }
                    val url = o.s("img")
                    // Keying remember on url resets the image and the failure flag when a
                    // different camera is shown.
                    var img by remember(url) { mutableStateOf<ImageBitmap?>(null) }
                    var failed by remember(url) { mutableStateOf(false) }
                    // parameter t se spremeni enkrat na minuto
                    LaunchedEffect(url) {
                        // runCatching turns any failure of the fetch or the decode into null.
                        if (url != null) img = runCatching { decodeImage(api.bytesAbs(url + "?t=${Clock.System.now().epochSeconds / 60}")) }.getOrNull()
                        // This is also true when url is null, so such a card says there is no
                        // image rather than loading forever.
                        failed = img == null
                    }
                    // The loading text shows until the effect has finished.
                    if (img != null) Image(img!!, null, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
                    else Text(if (failed) S.noImage else S.loading, fontSize = 12.sp)
                    Text("© DARS", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                MapLayer.REST -> {
                    // Only the parts that are present are joined with " · "; "towards" gets an
                    // arrow prefix.
                    Text(listOfNotNull(
                        o.s("road"), o.s("towards")?.let { "→ $it" }, o.s("hours")
                    ).joinToString(" · "), fontSize = 13.sp)
                    val c = o.d("cars")?.toInt() ?: 0; val tr = o.d("trucks")?.toInt() ?: 0
                    // The line shows only when at least one of the two counts is positive.
                    if (c + tr > 0) Text(f(S.restPlaces, c, tr), fontSize = 13.sp)
                    // Facility keys that are not in FAC are dropped silently.
                    val fac = (o["fac"] as? JsonArray)?.mapNotNull { FAC[it.jsonPrimitive.content] } ?: emptyList()
                    if (fac.isNotEmpty()) Text(fac.joinToString("  "), fontSize = 15.sp)
                }
                MapLayer.CHARGERS -> {
                    o.s("addr")?.let { Text(it, fontSize = 12.sp) }
                    o.s("op")?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    val conn = (o["conn"] as? JsonArray)?.joinToString(", ") { it.jsonPrimitive.content } ?: ""
                    // The power is rounded to whole kW. With no kw, the line starts with the two
                    // spaces before the connectors.
                    Text("${o.d("kw")?.let { "${it.roundToInt()} kW" } ?: ""}  $conn", fontSize = 13.sp)
                    val known = o.d("known")?.toInt() ?: 0
                    // With known at 0, only the total is shown; otherwise the card shows free out
                    // of total.
                    Text(if (known == 0) f(S.evUnknown, o.d("total")?.toInt() ?: 0) else f(S.evFree, o.d("free")?.toInt() ?: 0, o.d("total")?.toInt() ?: 0),
                        fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                MapLayer.WEATHER -> {
                    // Each reading appears only if its field is present, and wind gust is appended
                    // only when wind_ms exists. Visibility of 1000 or more is shown in km, so 2340
                    // becomes "2.3 km", while 850 stays "850 m". wind_ms is multiplied by 3.6, so
                    // 5 m/s becomes 18 km/h.
                    listOf(
                        o.d("temp")?.let { "${S.wxAir} ${fmt1(it)} °C" },
                        o.d("RoadTempC")?.let { "${S.wxRoad} ${fmt1(it)} °C" },
                        o.d("vis")?.let { "${S.wxVis} ${if (it >= 1000) "${fmt1(it / 1000)} km" else "${it.roundToInt()} m"}" },
                        o.d("wind_ms")?.let { ms -> "${S.wxWind} ${(3.6 * ms).roundToInt()} km/h" +
                            (o.d("WindMaxKmh")?.let { " (${S.wxGust} ${it.roundToInt()})" } ?: "") },
                        o.s("surface")?.takeIf { it.isNotEmpty() }?.let { "${S.wxSurface}: ${surface(it)}" },
                        o.s("precip")?.takeIf { it.isNotEmpty() }?.let { "${S.wxPrecip}: $it" },
                    ).filterNotNull().forEach { Text(it, fontSize = 13.sp) }
                    o.s("at")?.let { Text(hmLocal(it), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                MapLayer.WIND -> {
                    // Wind and gust are shown as raw strings, with a dash for a missing value.
                    Text("${S.wxWind} ${o.s("wind") ?: "–"} m/s · ${S.wxGust} ${o.s("gust") ?: "–"} km/h", fontSize = 14.sp)
                    o.s("at")?.let { Text(hmLocal(it), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
        }
    }
}
/**
 * Rounds to one decimal by scaling by ten: 3.46 becomes 34.6, rounds to 35, then 3.5. Whole values
 * print with ".0", as in 4.0.
 */
private fun fmt1(v: Double) = ((v * 10).roundToInt() / 10.0).toString()

/* --- poročila (HTML -> besedilo) --- */
fun reportText(e: JsonElement?): String =
    (((e as? JsonObject)?.get("html") as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList())
        .joinToString("\n\n") { h ->
            h.replace(Regex("(?i)<br\\s*/?>"), "\n").replace(Regex("(?i)</p>"), "\n")
                .replace(Regex("<[^>]+>"), "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
                .lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        }
