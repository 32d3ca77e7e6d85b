/*
 * Rates a traffic counter's latest reading and formats times for display. limitKmh picks a speed
 * limit, trusting vmax except on main motorway lanes. level first rejects missing or stale data,
 * then compares speed to that limit using the Cfg ratios. When there is no speed, it falls back to
 * the status code. hmLocal and hmNow show instants as Ljubljana wall-clock time.
 */
package si.quanovio.antiguzba

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

// barva merilca
fun limitKmh(c: Counter): Int? {
    // A ramp, toll or rest-area word in dir or name, or a name starting with "MT ", excludes the
    // counter from the main-lane default.
    val ramps = Regex("(?i)izvoz|uvoz|carina|priklju|odcep|razcep|počivali|cestnin")
    val isMain = c.motorway && !ramps.containsMatchIn("${c.dir} ${c.name}") && !c.name.startsWith("MT ")
    if (isMain && (c.vmax == null || c.vmax < 80)) return if (c.road.startsWith("HC-")) 110 else 130
    return c.vmax
}

fun level(c: Counter, now: Instant = Clock.System.now()): Level {
    val r = c.now ?: return Level.NODATA
    val at = runCatching { Instant.parse(r.at) }.getOrNull() ?: return Level.NODATA
    // A reading older than 15 minutes counts as no data, whatever its status.
    if (now.minus(at).inWholeMinutes > 15 || r.status == 0) return Level.NODATA
    if (r.status == 6) return Level.FREE
    if (r.speed != null) {
        // The limit falls back to 90 when none is known.
        val lim = limitKmh(c) ?: 90
        val s = r.speed / lim
        return when { s >= Cfg.greenRatio -> Level.GREEN; s >= Cfg.yellowRatio -> Level.YELLOW; else -> Level.RED }
    }
    // Status 4 or higher is red, 3 is yellow and other values are green.
    return when { r.status >= 4 -> Level.RED; r.status == 3 -> Level.YELLOW; else -> Level.GREEN }
}

// HH:MM v slovenskem stenskem času
private val SLO = TimeZone.of("Europe/Ljubljana")
/**
 * Returns an empty string when iso does not parse.
 */
fun hmLocal(iso: String): String = runCatching {
    val t = Instant.parse(iso).toLocalDateTime(SLO)
    "${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')}"
}.getOrDefault("")
fun hmNow(): String = hmLocal(Clock.System.now().toString())
