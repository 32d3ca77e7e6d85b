// Stand-in for the traffic server that the app's Api talks to (the real one can't be had here):
// a small HTTP server on 127.0.0.1 serving the endpoints Api calls. Every answer is computed from
// traffic-data.json beside this file, the clock, and what the app sent; nothing is canned.
// Start: mvn -q exec:java (see README), or TrafficServer.start(0) in-process.
package trafficstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import si.quanovio.antiguzba.bearing
import si.quanovio.antiguzba.d
import si.quanovio.antiguzba.distanceM
import si.quanovio.antiguzba.i
import si.quanovio.antiguzba.s

fun main(args: Array<String>) {
    val s = TrafficServer.start(args.firstOrNull()?.toInt() ?: 8765)
    println("traffic stand-in on ${s.base}")
}

class TrafficServer private constructor(private val http: HttpServer, data: JsonObject) {
    val base get() = "http://127.0.0.1:${http.address.port}/"
    private val zone = ZoneId.of("Europe/Ljubljana")
    private val tracks = LinkedHashMap<String, Line>()
    private val roads = ArrayList<Line>()
    private val counters: List<JsonObject>
    private val tomtom: List<JsonObject>
    private val bottlenecks: List<JsonObject>
    private val layers: JsonObject
    private val accounts = HashMap<String, Account>()
    private var offerIds = 0L

    class Line(val id: String, val name: String, val kmh: Int, val pts: List<DoubleArray>)
    class Account(var plans: JsonArray = JsonArray(emptyList()), var fcm: String? = null) {
        val offers = LinkedHashMap<Long, Offer>()
        var trips = 0; var km = 0.0; var kmMotorway = 0.0; var followed = 0
    }
    class Offer(val id: Long, val plan: JsonObject, val day: String, val depart: Int, val earlier: Int?,
                val later: Int?, val bn: JsonObject?, val pass: Int?) {
        var answer: String? = null; var chosen: Int? = null; var departed: Int? = null
    }

    init {
        for (t in data["tracks"]!!.jsonArray.map { it.jsonObject }) {
            val pts = t["pts"]!!.jsonArray.map { p -> p.jsonArray.map { it.jsonPrimitive.doubleOrNull!! }.toDoubleArray() }
            val kmh = t.i("kmh")!!
            tracks[t.s("id")!!] = Line(t.s("id")!!, t.s("name")!!, kmh, pts)
            tracks[t.s("back")!!] = Line(t.s("back")!!, t.s("backName")!!, kmh, pts.reversed())
        }
        for (r in data["roads"]!!.jsonArray.map { it.jsonObject })
            roads += Line(r.s("name")!!, r.s("name")!!, r.i("kmh")!!, r["pts"]!!.jsonArray.map { p -> p.jsonArray.map { it.jsonPrimitive.doubleOrNull!! }.toDoubleArray() })
        counters = data["counters"]!!.jsonArray.map { it.jsonObject }
        tomtom = data["tomtom"]!!.jsonArray.map { it.jsonObject }
        bottlenecks = data["bottlenecks"]!!.jsonArray.map { it.jsonObject }
        layers = data["layers"]!!.jsonObject
        http.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { it.printStackTrace(); send(ex, 500, "{}") } }
        http.start()
    }

    fun stop() = http.stop(0)

    /** While true the server answers every request with 503, as during maintenance. */
    @Volatile var down = false

    // ── geometry ──
    private fun dist(a: DoubleArray, b: DoubleArray) = distanceM(a[0], a[1], b[0], b[1])
    private fun heading(a: DoubleArray, b: DoubleArray) = bearing(a[0], a[1], b[0], b[1])
    /** The point [f] of the way along a line, with the heading there. */
    private fun along(l: Line, f: Double): Pair<DoubleArray, Double> {
        val total = l.pts.zipWithNext { a, b -> dist(a, b) }.sum()
        var left = total * f
        for ((a, b) in l.pts.zipWithNext()) {
            val d = dist(a, b)
            if (left <= d) { val k = if (d > 0) left / d else 0.0
                return doubleArrayOf(a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k) to heading(a, b) }
            left -= d
        }
        return l.pts.last() to heading(l.pts[l.pts.size - 2], l.pts.last())
    }
    private fun place(o: JsonObject): Pair<DoubleArray, Double?> = o.s("track")?.let { along(tracks[it]!!, o.d("at")!!) }
        ?: (doubleArrayOf(o.d("lat")!!, o.d("lon")!!) to o.d("heading"))

    // ── readings, computed from the clock ──
    private fun nowS() = Instant.now().epochSecond
    /** Speed of a counter [ago] seconds back, or null for one with no data. */
    private fun speed(c: JsonObject, ago: Long): Double? {
        val load = (c["load"] as? JsonPrimitive)?.doubleOrNull ?: return if (c.s("load") == "free") c.i("vmax")!!.toDouble() else null
        val t = (nowS() - ago) / 60.0
        val wobble = 1 + 0.03 * sin(t / 7 + c.i("id")!!)
        // A trend (km/h a minute) makes the speed drift towards now: slower now for a negative one.
        return c.i("vmax")!! * load * wobble - (c.d("trend") ?: 0.0) * ago / 60.0
    }
    private fun flow(c: JsonObject, v: Double) = (1800 * (v / c.i("vmax")!!).coerceIn(0.2, 1.0)).roundToInt()

    private fun meta() = buildJsonObject { putJsonArray("counters") { for (c in counters) addJsonObject {
        val (p, h) = place(c)
        put("id", c.i("id")); put("name", c.s("name")); put("road", c.s("road")); put("dir", c.s("track")?.let { tracks[it]!!.name } ?: "")
        put("lat", p[0]); put("lon", p[1]); put("vmax", c.i("vmax")); put("lanes", c.i("lanes")); put("heading", h)
    } } }

    private fun latest() = buildJsonObject { putJsonObject("latest") { for (c in counters) {
        if (c["load"] is JsonNull) continue
        val v = speed(c, 0)!!
        val free = c.s("load") == "free"
        val r = v / c.i("vmax")!!
        putJsonObject(c.i("id").toString()) {
            put("at", Instant.ofEpochSecond(nowS() - 30).toString())
            putJsonArray("lanes") { repeat(c.i("lanes")!!) { lane -> addJsonObject {
                put("flow", flow(c, v) / c.i("lanes")!! + lane * 40)
                if (!free) put("speed", v * (1 + 0.04 * lane))
                put("status", if (free) 6 else if (r < 0.5) 4 else if (r < 0.8) 3 else 1)
            } } }
        }
    } } }

    private fun recent() = buildJsonObject { putJsonObject("counters") { for (c in counters) {
        if (speed(c, 0) == null || c.s("load") == "free") continue
        putJsonArray(c.i("id").toString()) { for (ago in 20 downTo 0) {
            val v = speed(c, ago * 60L)!!
            add(buildJsonArray { add(nowS() - ago * 60); add(flow(c, v)); add(v) })
        } }
    } } }

    private fun tomtomJson() = buildJsonObject { putJsonArray("points") { for (t in tomtom) addJsonObject {
        val (p, h) = place(t)
        put("name", t.s("name")); put("lat", p[0]); put("lon", p[1]); put("heading", h)
        putJsonObject("last") { put("at", Instant.ofEpochSecond(nowS() - 120).toString()); put("v", t.d("free")!! * t.d("load")!!); put("free", t.d("free")) }
    } } }

    // ── the road graph, in the format RoadGraph reads ──
    fun roadGraph(): ByteArray {
        val ids = LinkedHashMap<Pair<Int, Int>, Int>()
        fun node(p: DoubleArray) = ids.getOrPut((p[0] * 1e6).roundToInt() to (p[1] * 1e6).roundToInt()) { ids.size }
        class E(val a: Int, val b: Int, val flags: Int, val kmh: Int)
        val edges = ArrayList<E>()
        for (t in tracks.values) for ((a, b) in t.pts.zipWithNext()) edges += E(node(a), node(b), 1 or 2, t.kmh)
        for (r in roads) for ((a, b) in r.pts.zipWithNext()) edges += E(node(a), node(b), 0, r.kmh)
        val out = ByteArrayOutputStream()
        fun i32(v: Int) { for (k in 0 until 4) out.write(v shr (8 * k) and 0xff) }
        i32(0x31475241); i32(ids.size)
        for ((lat, lon) in ids.keys) { i32(lat); i32(lon) }
        i32(edges.size)
        for (e in edges) { i32(e.a); i32(e.b); out.write(e.flags); out.write(e.kmh); i32(0) }
        val gz = ByteArrayOutputStream()
        GZIPOutputStream(gz).use { it.write(out.toByteArray()) }
        return gz.toByteArray()
    }

    private fun png(w: Int, h: Int, c: Color): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics(); g.color = c; g.fillRect(0, 0, w, h); g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ── coordination ──
    private fun minuteNow() = LocalTime.now(zone).let { it.hour * 60 + it.minute }
    private fun pt(o: JsonElement?) = (o as? JsonObject)?.let { doubleArrayOf(it.d("lat")!!, it.d("lon")!!) }
    /** Metres from p to the segment a–b, on a flat local grid. */
    private fun offSegment(p: DoubleArray, a: DoubleArray, b: DoubleArray): Double {
        val kx = cos(p[0] * PI / 180) * 111_195.0; val ky = 111_195.0
        val ax = (a[1] - p[1]) * kx; val ay = (a[0] - p[0]) * ky; val dx = (b[1] - a[1]) * kx; val dy = (b[0] - a[0]) * ky
        val l2 = dx * dx + dy * dy
        val f = if (l2 > 0) (-(ax * dx + ay * dy) / l2).coerceIn(0.0, 1.0) else 0.0
        return sqrt((ax + dx * f).let { it * it } + (ay + dy * f).let { it * it })
    }

    private fun makeOffer(plan: JsonObject, day: String, depart: Int): Offer {
        val from = pt(plan["from"]); val to = pt(plan["to"])!!
        // The bottleneck nearest the way from → to, within 15 km of it.
        val bn = if (from == null) null else bottlenecks.map { it to offSegment(place(it).first, from, to) }
            .filter { it.second < 15_000 }.minByOrNull { it.second }?.first
        val pass = bn?.let { (dist(from!!, place(it).first) * 1.3 / 1000 / 70 * 60).roundToInt() }
        var earlier: Int? = null; var later: Int? = null
        if (bn != null && pass != null) {
            val wf = bn.i("from")!!; val wt = bn.i("to")!!; val margin = 5
            if (depart + pass in wf - margin..wt + margin) {
                val e = Math.floorDiv(wf - margin - pass, 5) * 5
                val l = Math.floorDiv(wt + margin - pass + 4, 5) * 5
                if (depart - e <= plan.i("early_max")!! && e >= 0) earlier = e
                if (l - depart <= plan.i("late_max")!!) later = l
            }
        }
        return Offer(++offerIds, plan, day, depart, earlier, later, bn, pass)
    }

    private fun offerJson(o: Offer) = buildJsonObject {
        put("id", o.id); put("depart_min", o.depart); put("earlier_min", o.earlier); put("later_min", o.later)
        put("bottleneck", o.bn?.s("name")); put("answer", o.answer); put("chosen_min", o.chosen); put("pass_min", o.pass)
        put("win_from", o.bn?.i("from")); put("win_to", o.bn?.i("to")); put("margin", 5); put("jam_p", o.bn?.d("jamP"))
    }

    /** Advice for the road ahead from the live reading at the offer's bottleneck. */
    private fun eta(o: Offer, minute: Int, eta: Int) = buildJsonObject {
        val c = counters.firstOrNull { it.i("id") == o.bn?.i("counter") }
        val v = c?.let { speed(it, 0) }
        val r = if (c == null || v == null) 1.0 else v / c.i("vmax")!!
        put("advice", if (r < 0.5) "jam" else if (r < 0.8) "slow" else "ok")
        put("pass_min", minute + eta); put("jam_now", (r < 0.5).toString())
        if (r < 0.5) put("live_kmh", v!!.roundToInt())
        if (r in 0.5..<0.8) { put("speed_kmh", 90); put("until_min", o.bn?.i("to")) }
        put("bottleneck", o.bn?.s("name"))
    }

    // ── HTTP ──
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        val q = ex.requestURI.rawQuery?.split('&')?.associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") } ?: emptyMap()
        val body = ex.requestBody.readBytes().decodeToString()
        val host = "http://${ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${http.address.port}"}/"
        val m = ex.requestMethod
        if (down) return send(ex, 503, "{}")
        when {
            m == "GET" && path == "api/v1/meta" -> json(ex, meta())
            m == "GET" && path == "api/v1/latest" -> json(ex, latest())
            m == "GET" && path == "api/v1/recent" -> json(ex, recent())
            m == "GET" && path == "api/v1/routes" -> json(ex, buildJsonObject { putJsonArray("routes") {
                for (t in tracks.values) addJsonObject { put("id", t.id); put("name", t.name) } } })
            m == "GET" && path == "api/v1/routes/geometry" -> json(ex, buildJsonObject { putJsonObject("lines") {
                for (t in tracks.values) putJsonArray(t.id) { for (p in t.pts) add(buildJsonArray { add(p[0]); add(p[1]) }) } } })
            m == "GET" && path == "api/v1/tomtom" -> json(ex, tomtomJson())
            m == "GET" && path == "api/v1/layers/report" -> json(ex, buildJsonObject { putJsonObject("items") { put("html", layers["report"]!!) } })
            m == "GET" && path.startsWith("api/v1/layers/") -> {
                val items = layers[path.removePrefix("api/v1/layers/")]?.jsonArray ?: return send(ex, 404, "{}")
                val at = Instant.ofEpochSecond(nowS() - 300).toString()
                json(ex, buildJsonObject { putJsonArray("items") { for (it in items) add(JsonObject(it.jsonObject + buildMap {
                    it.jsonObject.s("img")?.let { img -> put("img", JsonPrimitive(host + img)) }
                    put("at", JsonPrimitive(at))
                })) } })
            }
            m == "GET" && path == "api/v1/radar" -> json(ex, buildJsonObject { putJsonArray("frames") {
                val t = nowS() / 300 * 300
                for (k in 1 downTo 0) addJsonObject { val v = t - k * 300
                    put("valid", Instant.ofEpochSecond(v).toString()); put("url", "radar/$v.png")
                    putJsonArray("bbox") { add(45.4); add(13.3); add(46.9); add(16.6) } }
            } })
            m == "GET" && path.startsWith("radar/") -> bytes(ex, png(64, 48, Color(30, 90, 220, 120)))
            m == "GET" && path.startsWith("cam/") -> bytes(ex, png(160, 90, Color(90, 100, 110)))
            m == "GET" && path == "download/roads-si.bin.gz" -> bytes(ex, roadGraph())
            m == "POST" && path == "api/v1/codes" -> {
                if (!body.contains("consent")) return send(ex, 400, "{}")
                val code = UUID.randomUUID().toString()
                synchronized(accounts) { accounts[code] = Account() }
                send(ex, 201, buildJsonObject { put("code", code) }.toString())
            }
            path.startsWith("api/v1/me") -> me(ex, m, path.removePrefix("api/v1/me"), q, body)
            else -> send(ex, 404, "{}")
        }
    }

    private fun me(ex: HttpExchange, m: String, rest: String, q: Map<String, String>, body: String): Unit = synchronized(accounts) {
        val code = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val acc = accounts[code] ?: return send(ex, 401, "{}")
        val b = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
        val offer = Regex("/offers/(\\d+)/(\\w+)").matchEntire(rest)?.let { acc.offers[it.groupValues[1].toLong()] to it.groupValues[2] }
        when {
            m == "GET" && rest == "" -> json(ex, buildJsonObject {
                put("trips", acc.trips); put("km", acc.km); put("km_motorway", acc.kmMotorway); put("followed_month", acc.followed)
                putJsonObject("bonus_rule") { put("trips", 8); put("points", 100) }
            })
            m == "POST" && rest == "/move" -> {
                val code2 = UUID.randomUUID().toString()
                accounts.remove(code); accounts[code2] = acc
                json(ex, buildJsonObject { put("code", code2) })
            }
            m == "DELETE" && rest == "" -> { accounts.remove(code); send(ex, 204, "") }
            m == "PUT" && rest == "/plans" -> { acc.plans = b["plans"]!!.jsonArray; send(ex, 204, "") }
            m == "PUT" && rest == "/fcm" -> { acc.fcm = b.s("token"); send(ex, 204, "") }
            m == "GET" && rest == "/offer" -> {
                val plan = acc.plans.map { it.jsonObject }.firstOrNull { it.s("id") == q["plan"] } ?: return send(ex, 404, "{}")
                val day = q["day"] ?: return send(ex, 400, "{}")
                val o = acc.offers.values.firstOrNull { it.plan.s("id") == q["plan"] && it.day == day }
                    ?: makeOffer(plan, day, q["depart"]?.toInt() ?: minuteNow()).also { acc.offers[it.id] = it }
                json(ex, offerJson(o))
            }
            offer == null -> send(ex, 404, "{}")
            offer.first == null -> send(ex, 404, "{}")
            m == "POST" && offer.second == "answer" -> {
                val o = offer.first!!
                o.answer = b.s("answer"); if (o.answer == "late") o.chosen = b.i("minute")
                send(ex, 204, "")
            }
            m == "POST" && offer.second == "depart" -> {
                val o = offer.first!!
                if (o.departed == null) {
                    o.departed = b.i("minute")
                    val to = pt(o.plan["to"])!!; val from = pt(o.plan["from"]) ?: to
                    val km = dist(from, to) * 1.3 / 1000
                    acc.trips++; acc.km += km; if (o.bn != null) acc.kmMotorway += km * 0.8
                    val agreed = o.chosen ?: when (o.answer) { "earlier" -> o.earlier; "later" -> o.later; else -> null }
                    if (agreed != null && abs(agreed - o.departed!!) <= 5) acc.followed++
                }
                send(ex, 204, "")
            }
            m == "POST" && offer.second == "eta" -> json(ex, eta(offer.first!!, b.i("minute")!!, b.i("eta")!!))
            else -> send(ex, 404, "{}")
        }
    }

    private fun json(ex: HttpExchange, o: JsonElement) = send(ex, 200, o.toString())
    private fun send(ex: HttpExchange, status: Int, text: String) {
        ex.responseHeaders.add("Content-Type", "application/json")
        bytes(ex, text.encodeToByteArray(), status)
    }
    private fun bytes(ex: HttpExchange, b: ByteArray, status: Int = 200) {
        ex.sendResponseHeaders(status, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) ex.responseBody.use { it.write(b) } else ex.close()
    }

    companion object {
        /** Starts on 127.0.0.1:[port] (0 = any free port) with the data file beside this source. */
        fun start(port: Int, data: File = File(System.getProperty("traffic.data") ?: "stubs/server/traffic-data.json")): TrafficServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            http.executor = java.util.concurrent.Executors.newFixedThreadPool(4)
            return TrafficServer(http, Json.parseToJsonElement(data.readText()).jsonObject)
        }
    }
}
