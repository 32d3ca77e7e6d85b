package si.quanovio.antiguzba

import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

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

/**
 * Client for the traffic server: public open-data reads plus the account calls that are
 * authorised with the per-user code.
 */
class Api {
  private val http = httpClient().config { install(HttpTimeout) {
    connectTimeoutMillis = 8_000; requestTimeoutMillis = 30_000; socketTimeoutMillis = 20_000
  } }
  private val json = Json { ignoreUnknownKeys = true }
  /** The server's address, read once: the "agz_server" setting, else the traffic server. */
  private val base = Prefs.get("agz_server") ?: "https://traffic.example/"

  /** Raw bytes for a base-relative path, with a longer timeout. Throws on a non-200. */
  suspend fun bytes(path: String): ByteArray {
    val r: HttpResponse = http.get("$base$path") {
      // These per-request values override the client defaults of 30 s request and 20 s socket, for
      // large downloads.
      timeout { requestTimeoutMillis = 300_000; socketTimeoutMillis = 60_000 }
    }
    if (r.status.value != 200) error("HTTP ${r.status.value}")
    return r.bodyAsBytes()
  }

  /**
   * The status is not checked, so an error page reaches the JSON parser and fails there.
   */
  private suspend fun getJson(path: String): JsonElement =
    json.parseToJsonElement(http.get("$base$path").bodyAsText())

  /** Monitoring points: meta joined with the `latest` snapshot. */
  suspend fun counters(): List<Counter> {
    val meta = getJson("api/v1/meta").jsonObject["counters"]!!.jsonArray
    val latest = getJson("api/v1/latest").jsonObject["latest"]!!.jsonObject
    // Points lacking lat, lon or id are dropped. `latest` is keyed by the id as a string, so the
    // id is converted before lookup.
    return meta.mapNotNull { el ->
      val m = el.jsonObject
      val lat = m.d("lat") ?: return@mapNotNull null
      val lon = m.d("lon") ?: return@mapNotNull null
      val id = m.i("id") ?: return@mapNotNull null
      val reading = (latest[id.toString()] as? JsonObject)?.let { reading(it) }
      Counter(id, m.s("name") ?: "?", m.s("road") ?: "", m.s("dir") ?: "",
        lat, lon, m.i("vmax"), m.i("lanes") ?: 1, reading, m.d("heading"))
    }
  }

  /** Folds one counter's per-lane values into a single reading. */
  private fun reading(o: JsonObject): Reading {
    val lanes = (o["lanes"] as? JsonArray)?.map { it.jsonObject } ?: emptyList()
    var flow = 0; var hasFlow = false
    // A lane with a speed but no flow, or zero flow, adds nothing here and counts only toward the
    // simple mean. Example: lanes (flow 10, 80 km/h), (flow 30, 100 km/h) and (no flow, 50 km/h)
    // give (800 + 3000) / 40 = 95.
    var sw = 0.0; var w = 0    // flow-weighted speed numerator/denominator
    var ss = 0.0; var sn = 0   // simple mean of present speeds (last-resort fallback)
    // Statuses 1..5 rank by severity and the highest wins. 6 is reported only when no lane has
    // 1..5, and any other value counts as 0.
    var worst = 0; var anyFree = false
    for (ln in lanes) {
      ln.i("flow")?.let { flow += it; hasFlow = true }
      ln.d("speed")?.let {
        ss += it; sn++
        val f = ln.i("flow") ?: 0          // a lane's speed is weighted by ITS flow
        if (f > 0) { sw += f * it; w += f }
      }
      val ls = ln.i("status") ?: 0
      if (ls in 1..5) worst = maxOf(worst, ls) else if (ls == 6) anyFree = true
    }
    // The simple mean is used only when no lane with a speed has a positive flow. With no speeds
    // at all the speed stays null.
    val sp = if (w > 0) sw / w else if (sn > 0) ss / sn else null
    // Flow is null, not 0, when no lane reported one, so a missing count is distinguishable from
    // zero traffic.
    return Reading(o.s("at") ?: "", if (hasFlow) flow else null, sp, if (worst > 0) worst else if (anyFree) 6 else 0)
  }

  /** Per-part route lines (each a list of lat/lon pairs). */
  suspend fun routeLines(): List<List<Pair<Double, Double>>> {
    val lines = getJson("api/v1/routes/geometry").jsonObject["lines"]!!.jsonObject
    return lines.values.map { it.jsonArray.map { p -> val a = p.jsonArray; a[0].jsonPrimitive.doubleOrNull!! to a[1].jsonPrimitive.doubleOrNull!! } }
  }

  /** Route polylines from the geometry endpoint, names joined from routes. */
  suspend fun tracks(): List<Track> {
    val names = getJson("api/v1/routes").jsonObject["routes"]!!.jsonArray.associate {
      it.jsonObject.s("id")!! to (it.jsonObject.s("name") ?: "")
    }
    val lines = getJson("api/v1/routes/geometry").jsonObject["lines"]!!.jsonObject
    return lines.map { (id, pts) ->
      Track(id, names[id] ?: id, pts.jsonArray.map { p -> val a = p.jsonArray
        LatLon(a[0].jsonPrimitive.doubleOrNull!!, a[1].jsonPrimitive.doubleOrNull!!) }) // geometry ships lat,lon
    }.filter { it.pts.size >= 2 }
  }

  /** Counter id → its recent rows of three values (missing first value 0, others NaN). */
  suspend fun recent(): Map<Int, List<DoubleArray>> {
    val c = getJson("api/v1/recent").jsonObject["counters"]?.takeIf { it is JsonObject }?.jsonObject
      ?: return emptyMap()
    // Entries whose key is not an integer are dropped.
    return c.entries.mapNotNull { (id, arr) -> id.toIntOrNull()?.to(arr.jsonArray.map { r -> val a = r.jsonArray
      doubleArrayOf(a[0].jsonPrimitive.doubleOrNull ?: 0.0, a[1].jsonPrimitive.doubleOrNull ?: Double.NaN, a[2].jsonPrimitive.doubleOrNull ?: Double.NaN) }) }.toMap()
  }

  /** TomTom last speed at each point. */
  suspend fun tomtom(): List<TtPoint> {
    val pts = getJson("api/v1/tomtom").jsonObject["points"] as? JsonArray ?: return emptyList()
    return pts.mapNotNull { el ->
      val m = el.jsonObject
      val l = m["last"] as? JsonObject ?: return@mapNotNull null
      TtPoint(m.s("name") ?: "", m.d("lat") ?: return@mapNotNull null, m.d("lon") ?: return@mapNotNull null,
        m.d("heading"), l.s("at") ?: return@mapNotNull null, l.d("v") ?: return@mapNotNull null, l.d("free"))
    }
  }

  /** Raw items of one layer. */
  suspend fun layer(name: String): JsonElement? =
    getJson("api/v1/layers/$name").jsonObject["items"]

  /** Bytes from an absolute URL. Throws on a non-200. */
  suspend fun bytesAbs(url: String): ByteArray {
    val r: HttpResponse = http.get(url)
    if (r.status.value != 200) error("HTTP ${r.status.value}")
    return r.bodyAsBytes()
  }

  /** Radar frames with their bounding boxes; frames without a 4-value bbox are skipped. */
  suspend fun radar(): List<RadarFrame> {
    val fs = getJson("api/v1/radar").jsonObject["frames"] as? JsonArray ?: return emptyList()
    return fs.mapNotNull { el ->
      val m = el.jsonObject
      // Non-numeric values are discarded before the size test, so a bbox with any non-number fails
      // the 4-value check.
      val bb = (m["bbox"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.doubleOrNull } ?: return@mapNotNull null
      if (bb.size != 4) return@mapNotNull null
      RadarFrame(m.s("valid") ?: return@mapNotNull null,
        "$base${m.s("url") ?: return@mapNotNull null}",
        bb[0], bb[1], bb[2], bb[3])
    }
  }

  // ── Account API: POST /api/v1/codes mints the code; every call after sends it as Bearer. ──

  /** Mint the per-user code; the code IS the credential. */
  suspend fun createCode(): String {
    val r = http.post("${base}api/v1/codes") {
      contentType(ContentType.Application.Json); setBody("""{"consent":"2026-11-v1"}""")
    }
    // Only 201 Created counts as success. A 200 is treated as an error.
    if (r.status.value != 201) error("HTTP ${r.status.value}")
    return json.parseToJsonElement(r.bodyAsText()).jsonObject.s("code")!!
  }

  /** 401 ⇒ the code is no longer valid server-side. */
  private fun check(r: HttpResponse) { if (r.status.value == 401) throw CodeLost(); if (r.status.value >= 300) error("HTTP ${r.status.value}") }

  suspend fun summary(code: String): Summary {
    val r = http.get("${base}api/v1/me") { header(HttpHeaders.Authorization, "Bearer $code") }
    check(r); val o = json.parseToJsonElement(r.bodyAsText()).jsonObject
    val rule = o["bonus_rule"] as? JsonObject
    // Without a bonus_rule object the rule defaults to 8 trips and 100 points.
    return Summary(o.i("trips") ?: 0, o.d("km") ?: 0.0, o.d("km_motorway") ?: 0.0, o.i("followed_month"), rule?.i("trips") ?: 8, rule?.i("points") ?: 100)
  }

  /** Moves the account to a new code and returns it. */
  suspend fun move(oldCode: String): String {
    val r = http.post("${base}api/v1/me/move") { header(HttpHeaders.Authorization, "Bearer $oldCode") }
    check(r); return json.parseToJsonElement(r.bodyAsText()).jsonObject.s("code")!!
  }

  suspend fun putPlans(code: String, body: String) {
    val r = http.put("${base}api/v1/me/plans") {
      header(HttpHeaders.Authorization, "Bearer $code"); contentType(ContentType.Application.Json); setBody(body)
    }
    check(r)
  }

  /** Offer for a plan, or null when the API 404s. */
  suspend fun offer(code: String, plan: String, day: String, departMin: Int): OfferIn? {
    // Plan and day are URL-encoded. The minute is an Int and needs no encoding.
    val r = http.get("${base}api/v1/me/offer?plan=${plan.encodeURLParameter()}&day=${day.encodeURLParameter()}&depart=$departMin") {
      header(HttpHeaders.Authorization, "Bearer $code") }
    // 404 must be handled before check(), which would otherwise throw on it.
    if (r.status.value == 404) return null
    check(r); return offerIn(json.parseToJsonElement(r.bodyAsText()).jsonObject)
  }

  suspend fun answer(code: String, id: Long, answer: String, minute: Int = 0) {
    val r = http.post("${base}api/v1/me/offers/$id/answer") {
      header(HttpHeaders.Authorization, "Bearer $code"); contentType(ContentType.Application.Json)
      // Wrapping in JsonPrimitive quotes and escapes the string, so quotes in the answer cannot
      // break the body.
      setBody("""{"answer":${JsonPrimitive(answer)},"minute":$minute}""")
    }
    check(r)
  }

  suspend fun depart(code: String, id: Long, minute: Int) {
    val r = http.post("${base}api/v1/me/offers/$id/depart") {
      header(HttpHeaders.Authorization, "Bearer $code"); contentType(ContentType.Application.Json)
      setBody("""{"minute":$minute}""")
    }
    check(r)
  }

  /** Upload the on-device FCM token. */
  suspend fun putFcm(code: String, token: String) {
    val r = http.put("${base}api/v1/me/fcm") {
      header(HttpHeaders.Authorization, "Bearer $code"); contentType(ContentType.Application.Json)
      // The token is escaped through JsonPrimitive for the same reason as in answer().
      setBody("""{"token":${JsonPrimitive(token)}}""")
    }
    check(r)
  }

  /** Reports the rider's `eta` for offer [id] at [minute] and returns the advice, or null when
   *  there is no such offer (404) or the answer lacks advice/pass time. */
  suspend fun eta(code: String, id: Long, minute: Int, eta: Int): Coord.Way? {
    val r = http.post("${base}api/v1/me/offers/$id/eta") {
      header(HttpHeaders.Authorization, "Bearer $code"); contentType(ContentType.Application.Json)
      setBody("""{"minute":$minute,"eta":$eta}""")
    }
    // As in offer(), a 404 means no such offer and is returned as null before check() can throw.
    if (r.status.value == 404) return null
    check(r); val o = json.parseToJsonElement(r.bodyAsText()).jsonObject
    val advice = o.s("advice") ?: return null; val pass = o.i("pass_min") ?: return null
    return Coord.Way(advice, pass, o.s("jam_now") == "true", o.i("live_kmh"), o.i("until_min"), o.i("speed_kmh"), o.s("bottleneck"))
  }

  suspend fun deleteCode(code: String) {
    val r = http.delete("${base}api/v1/me") { header(HttpHeaders.Authorization, "Bearer $code") }
    check(r)
  }
}
