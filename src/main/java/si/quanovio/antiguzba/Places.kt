/*
 * Stores the list of Place records as one JSON array string under a single Prefs key. save writes
 * each place as an object with short keys (arrive, early, late) and its days sorted. load reads
 * them back, fills defaults for missing optional fields and drops one-off places dated before
 * today. Any malformed entry or failed parse makes load return an empty list rather than a partial
 * one.
 */
package si.quanovio.antiguzba

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object Places {
    private const val KEY = "agz_places"

    fun load(): List<Place> = try {
        // A missing key reads as an empty array, giving an empty list.
        val raw = Prefs.get(KEY) ?: "[]"
        Json.parseToJsonElement(raw).jsonArray.map {
            val o = it.jsonObject
            Place(
                id = o["id"]!!.jsonPrimitive.content.toLong(),
                name = o["name"]!!.jsonPrimitive.content,
                lat = o["lat"]!!.jsonPrimitive.doubleOrNull!!,
                lon = o["lon"]!!.jsonPrimitive.doubleOrNull!!,
                arriveMin = o["arrive"]!!.jsonPrimitive.intOrNull!!,
                days = (o["days"] as JsonArray).map { d -> d.jsonPrimitive.intOrNull!! }.toSet(),
                date = o["date"]?.jsonPrimitive?.content?.takeIf { it.length == 10 },
                alarm = o["alarm"]?.jsonPrimitive?.content == "true",
                lead = o["lead"]?.jsonPrimitive?.intOrNull ?: 0,
                snooze = o["snooze"]?.jsonPrimitive?.intOrNull ?: 10,
                coord = o["coord"]?.jsonPrimitive?.content == "true",
                earlyMax = o["early"]?.jsonPrimitive?.intOrNull ?: 20,
                lateMax = o["late"]?.jsonPrimitive?.intOrNull ?: 15,
                voice = o["voice"]?.jsonPrimitive?.content == "true",
            )
        }.filter { it.date == null || it.date >= todayLocal().toString() } // prune past one-offs
    } catch (_: Throwable) { emptyList() }

    fun save(list: List<Place>) {
        val arr = buildJsonArray {
            list.forEach { p ->
                add(buildJsonObject {
                    // The id is written as a string, and load converts its content back with
                    // toLong.
                    put("id", p.id.toString())
                    put("name", p.name)
                    put("lat", p.lat)
                    put("lon", p.lon)
                    put("arrive", p.arriveMin)
                    put("days", buildJsonArray { p.days.sorted().forEach { add(JsonPrimitive(it)) } })
                    // A null date is left out entirely, so load reads the entry back as recurring.
                    p.date?.let { put("date", it) }
                    put("alarm", p.alarm)
                    put("lead", p.lead)
                    put("snooze", p.snooze)
                    put("coord", p.coord)
                    put("early", p.earlyMax)
                    put("late", p.lateMax)
                    put("voice", p.voice)
                })
            }
        }
        Prefs.set(KEY, arr.toString())
    }
}
