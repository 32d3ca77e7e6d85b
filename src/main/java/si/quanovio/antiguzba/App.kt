/*
 * Builds the app's Compose screen: a tab row and language menu sit over either the map screen or
 * the bonus screen, with a voice-prompt dialog on top. The map screen keeps all of its state in
 * remembered values and drives it through LaunchedEffects. A traffic load, restarted by a reload
 * counter, yields profiles. Profiles, places and the position yield plans, and the plans drive
 * camera fits, alarm scheduling, spoken reminders and the drawn route. Map sources are rebuilt as
 * GeoJSON strings on each recomposition, and taps on them open cards or the place editor.
 */
package si.quanovio.antiguzba

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.maplibre.compose.camera.CameraUpdate
import org.maplibre.compose.map.GeoJsonSource
import org.maplibre.compose.map.ImageSource
import org.maplibre.compose.map.MapState
import org.maplibre.compose.map.MaplibreMap
import org.maplibre.spatialk.geojson.Position

/** Legend colour of each band. */
val BAND_COLORS = linkedMapOf(
    "free" to Color(0xFF15803D), "green" to Color(0xFF22C55E), "yellow" to Color(0xFFEAB308),
    "red" to Color(0xFFDC2626), "nodata" to Color(0xFF94A3B8),
)

/** GeoJSON of points, each with its properties. */
private fun pointsJson(pts: List<Pair<LatLon, JsonObject>>) = buildJsonObject {
    put("type", "FeatureCollection")
    // Features keep the order of pts. An empty list still gives a valid collection with an empty
    // features array.
    putJsonArray("features") { for ((p, props) in pts) addJsonObject {
        put("type", "Feature"); put("properties", props)
        // GeoJSON puts longitude before latitude, so each point is written as [lon, lat]. Its
        // properties object is stored as given.
        putJsonObject("geometry") { put("type", "Point"); putJsonArray("coordinates") { add(p.lon); add(p.lat) } }
    } }
}.toString()

/** GeoJSON of lines, each with its properties. */
private fun linesJson(lines: List<Pair<List<LatLon>, JsonObject>>) = buildJsonObject {
    put("type", "FeatureCollection")
    putJsonArray("features") { for ((l, props) in lines) addJsonObject {
        put("type", "Feature"); put("properties", props)
        putJsonObject("geometry") { put("type", "LineString")
            // Each vertex becomes its own [lon, lat] array, in the list's order, so a line's drawn
            // direction follows the list.
            putJsonArray("coordinates") { for (p in l) add(buildJsonArray { add(p.lon); add(p.lat) }) } }
    } }
}.toString()

/**
 * The tab index (0 for the map, 1 for bonus) and the menu flag are plain remembered state. Api is
 * created once while App stays in composition.
 */
@Composable
fun App(port: PhonePort) {
    val api = remember { Api() }
    var tab by remember { mutableIntStateOf(0) }
    var langOpen by remember { mutableStateOf(false) }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    FilterChip(tab == 0, { tab = 0 }, { Text(S.tabMap) }, Modifier.padding(horizontal = 4.dp))
                    FilterChip(tab == 1, { tab = 1 }, { Text(S.tabBonus) }, Modifier.padding(horizontal = 4.dp))
                    Box(Modifier.weight(1f))
                    Box {
                        // Shows the active language code from L. Picking an entry calls L.set and
                        // closes the menu.
                        TextButton({ langOpen = true }) { Text("${S.language}: ${L.current}") }
                        DropdownMenu(langOpen, { langOpen = false }) {
                            L.langs.forEach { c -> DropdownMenuItem({ Text(c) }, { L.set(c); langOpen = false }) }
                        }
                    }
                }
                // Only one screen is composed at a time. Leaving the map tab forgets MapScreen's
                // remembered state and cancels its effects, so coming back reloads everything.
                if (tab == 0) MapScreen(api, port) else BonusScreen(api)
            }
            // Sits outside the Column, so the prompt can appear over either tab.
            VoicePromptDialog()
        }
    }
}

/**
 * Several values here are MutableState or MutableIntState objects rather than delegated vars. This
 * is because they are passed to the camera and simulation helpers, which read and write them from
 * coroutines.
 */
@Composable
private fun MapScreen(api: Api, port: PhonePort) {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val widthDp = LocalConfiguration.current.screenWidthDp.toFloat()
    val state = remember { MapState() }
    val profiles = remember { mutableStateOf<List<Profile>>(emptyList()) }
    var counters by remember { mutableStateOf<List<Counter>>(emptyList()) }
    var tt by remember { mutableStateOf<List<TtPoint>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    val fails = remember { mutableIntStateOf(0) }
    val okAtMs = remember { mutableStateOf(0L) }
    val reload = remember { mutableIntStateOf(0) }
    var updated by remember { mutableStateOf<String?>(null) }
    var plus30 by remember { mutableStateOf(false) }
    var card by remember { mutableStateOf<Any?>(null) }
    var layersOn by remember { mutableStateOf(Layers.load()) }
    val layerData = remember { mutableStateMapOf<MapLayer, List<JsonObject>>() }
    var layerCard by remember { mutableStateOf<Pair<MapLayer, JsonObject>?>(null) }
    var radar by remember { mutableStateOf<RadarFrame?>(null) }
    var report by remember { mutableStateOf<String?>(null) }
    val places = remember { Places.load().toMutableStateList() }
    var picking by remember { mutableStateOf<Place?>(null) }
    var editing by remember { mutableStateOf<Place?>(null) }
    var events by remember { mutableStateOf<List<CalEvent>?>(null) }
    var calOpen by remember { mutableStateOf(false) }
    var voiceOpen by remember { mutableStateOf(false) }
    val real = rememberLocation()
    val simOn = remember { mutableStateOf(false) }
    val simWas = remember { mutableStateOf(false) }
    var simFix by remember { mutableStateOf<Fix?>(null) }
    // While simulation runs, its fix replaces the real one. Until the first simulated step lands,
    // simFix is null and the screen behaves as if there were no position.
    val fix = if (simOn.value) simFix else real.value
    val here = fix?.let { LatLon(it.lat, it.lon) }
    // A missing speed counts as 0, so "driving" needs a fix that reports at least 25 km/h.
    val driving = (fix?.speedKmh ?: 0.0) >= 25.0
    val plans = remember { mutableStateOf(Plans(emptyMap(), null)) }
    val fullMap = remember { mutableStateOf(false) }
    // Height in pixels of the top panel, written by onGloballyPositioned. Camera fits use it to
    // keep the route out from under the panel.
    val topPx = remember { mutableIntStateOf(0) }
    val fitReq = remember { mutableIntStateOf(0) }
    val lastFit = remember { mutableStateOf(0L) }
    val routeFitted = remember { mutableStateOf(false) }
    val centred = remember { mutableStateOf(false) }
    val next = nextPlace(places)
    val trip = plans.value.shown

    // Traffic: counters, tracks, recent rows and TomTom points, priced into profiles.
    LaunchedEffect(reload.intValue) {
        // This effect restarts each time reload changes. The four fetches run one after another,
        // so one failure abandons the whole batch and keeps the previous data on screen.
        loading = true
        try {
            val cs = api.counters(); val trs = api.tracks(); val rec = api.recent(); val t = api.tomtom()
            val nowS = Clock.System.now().epochSeconds.toDouble()
            // Profiles are built in Roads.worker's context from the fetched lists, with the
            // current time in epoch seconds.
            profiles.value = withContext(Roads.worker) { buildProfiles(trs, cs, rec, nowS, t) }
            counters = cs; tt = t
            // Only a full success clears the fail count and stamps okAtMs. Both values are shared
            // with the resume collector below.
            fails.intValue = 0
            okAtMs.value = Clock.System.now().toEpochMilliseconds()
            updated = hmNow()
        } catch (e: CancellationException) { throw e } catch (e: Exception) { fails.intValue++ }
        loading = false
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Collects lifecycle states for as long as the screen lives, handing the collector the shared
    // fail count, last-success time and reload counter.
    LaunchedEffect(lifecycle) { lifecycle.currentStateFlow.collect(ResumeReloadCollector(Ref.BooleanRef(), fails, okAtMs, reload)) }
    LaunchedEffect(reload.intValue) { Roads.ensure(api) }
    // Keyed on the graph, counters and tt points, so local traffic is reapplied whenever any of
    // them changes. Nothing happens while the graph is still null.
    LaunchedEffect(Roads.graph, counters, tt) { Roads.graph?.let { withContext(Roads.worker) { applyLocalTraffic(it, counters, tt) } } }

    // Plans to every place; the shown one goes to the next place.
    val cell = here?.let { (it.lat * 1000).roundToInt() to (it.lon * 1000).roundToInt() }
    // places.toList() is a fresh copy, so any edit to the place list restarts this effect.
    LaunchedEffect(profiles.value, places.toList(), cell, Roads.graph, counters, driving) {
        val ps = places.toList()
        plans.value = withContext(Roads.worker) {
            // The first argument is true only when driving with a plan already shown. The previous
            // plans are passed in as well.
            buildPlans(driving && plans.value.shown != null, here, nextPlace(ps), plans.value, profiles.value, fix?.bearing, ps)
        }
    }
    // Keyed on whether a position exists, not on the position itself, so ordinary movement does
    // not re-trigger recentring.
    LaunchedEffect(here != null, trip) {
        recenterOnHere(here, trip, state, widthDp, routeFitted, centred, driving, places, density, plans, fullMap, topPx)
    }
    LaunchedEffect(fitReq.intValue, trip) { fitOnRequest(trip, fitReq, driving, places, density, state, plans, fullMap, topPx) }
    LaunchedEffect(fix) { followDriving(fix, driving, trip, state, lastFit, places, density, plans, fullMap, topPx) }
    LaunchedEffect(simOn.value) {
        trackSimulation(next, places, state, widthDp, simOn, simWas, real, profiles, driving, density, plans, fullMap, topPx)
    }
    // The simulated fix drives along the shown route at 90 km/h, a second a step.
    LaunchedEffect(simOn.value) {
        // Turning simulation off clears simFix, so fix falls back to the real location.
        if (!simOn.value) { simFix = null; return@LaunchedEffect }
        // With no shown route there is nothing to drive along, so simulation switches itself off
        // and the effect ends.
        val line = Track("sim", "", trip?.line ?: run { simOn.value = false; return@LaunchedEffect })
        var d = 0.0
        // Steps of 25 m each second equal 90 km/h (25 × 3.6). The loop ends once the distance
        // passes the track's length.
        while (d <= line.length) {
            val p = line.at(d)
            simFix = Fix(p.p.lat, p.p.lon, 90.0, p.heading, 5.0, Clock.System.now().toEpochMilliseconds())
            delay(1000); d += 25.0
        }
        // Reaching the end turns simulation off. That restarts this effect, which then clears
        // simFix.
        simOn.value = false
    }

    // Alarms and coordination, again whenever the plans change.
    LaunchedEffect(plans.value, places.toList()) {
        // Maps a place id to its local leave minute, only for places that have a plan. It is used
        // below for syncing and the coordination check.
        val departs = HashMap<Long, Int>()
        for (p in places) {
            val arrival = nextArrivalMs(p)
            // Places without an alarm, or without an upcoming arrival, have any pending alarm
            // cancelled.
            if (!p.alarm || arrival == null) { port.cancelAlarm(p.id); continue }
            // The departure is known only from the place's plan: only then is it sent, checked and coordinated.
            val plan = plans.value.toPlace[p.id]
            // Without a plan, travel is assumed to be 30 minutes.
            val travel = (plan?.totalMin ?: 30.0).roundToInt()
            // For example, arriving at 08:00 with totalMin 24.6 gives travel 25, and leaving is 25
            // + 5 = 30 minutes earlier, at 07:30.
            val leave = arrival - beforeArrival(travel) * 60_000L
            if (plan != null) departs[p.id] = localOf(leave).second
            // The alarm fires lead minutes before the leave time. The coordination flag is passed
            // only when the place has a plan.
            port.scheduleAlarm(AlarmSpec(p.id, leave - p.lead * 60_000L, arrival, p.snooze,
                if (p.lead > 0) f(S.alarmSoon, p.lead, p.name, hm(p.arriveMin)) else f(S.alarmTitle, p.name, hm(p.arriveMin)),
                f(S.alarmText, hm(localOf(leave).second), travel),
                leave, p.lead, p.earlyMax, p.coord && plan != null, p.lateMax, p.voice))
        }
        // Plans are synced only when a position is known. Any failure is ignored.
        here?.let { runCatching { syncPlansOnce(api, places.toList(), departs, it) } }
        // The coordination check covers only the next place, and only if it has both coord and
        // alarm set and a known departure.
        val n = nextPlace(places)?.takeIf { it.coord && it.alarm } ?: return@LaunchedEffect
        val depart = departs[n.id] ?: return@LaunchedEffect
        val o = runCatching { Coord.check(api, n.id, depart, n.lateMax) }.getOrNull()
        // A shift that has no answer yet raises the voice prompt for that place.
        if (o != null && o.shift && o.answer == null) VoicePrompt.ask(n.id)
    }
    // A spoken reminder ten minutes before leaving, then at the leave time, once each per trip.
    val said = remember { HashSet<String>() }
    // Every 30 s this computes the minutes left before leaving. For example, arriving at 480 with
    // travel 25 means leaving at 450, so at minute 443 left is 7 and the "soon" line is spoken.
    // Each line is keyed by place and today's date in said. Because said is remembered, a restart
    // with the same trip does not repeat it.
    LaunchedEffect(trip) {
        val t = trip ?: return@LaunchedEffect
        while (true) {
            val travel = t.totalMin.roundToInt()
            val left = t.place.arriveMin - beforeArrival(travel) - nowLocal().second
            val k = "${t.place.id}@${todayLocal()}"
            if (left in 1..10 && said.add("$k soon")) Voice.say(Speech.leaveSoon(left, t.place.name, t.place.arriveMin, travel))
            if (left in -5..0 && said.add("$k now")) Voice.say(Speech.leaveNow(t.place.name, t.place.arriveMin, travel))
            delay(30_000)
        }
    }
    // key(l) gives each enabled layer its own effect. Switching a layer off removes it from
    // composition and stops its polling loop.
    for (l in layersOn) key(l) {
        LaunchedEffect(l) {
            while (true) {
                // A failed fetch keeps the last items. The next attempt comes after the layer's
                // own interval.
                runCatching { layerData[l] = layerItems(api.layer(l.api)) }
                delay(l.everyMs)
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        // With plus30, the runs are drawn for 30 minutes ahead.
        val t = if (plus30) 30.0 else 0.0
        // Tracks used by any plan, either covered by it or as its own track. Unless the whole map
        // is asked for, or there are no places, only these profiles are drawn.
        val used = plans.value.toPlace.values.flatMap { p -> p.covers.map { it.track } + listOfNotNull(p.track) }.toSet()
        val shownProfiles = if (places.isEmpty() || fullMap.value) profiles.value else profiles.value.filter { it.track in used }
        MaplibreMap(state, Modifier.fillMaxSize()) {
            // Each profile's runs are cut from its track with their band key and estimate flag.
            // Ring profiles are banded with StripesJsonBand and the rest with StripesOnBand.
            GeoJsonSource(state, "runs", linesJson(shownProfiles.flatMap { pr ->
                pr.runs(t, if (pr.ring) StripesJsonBand else StripesOnBand).map { r ->
                    pr.track.slice(r.d0, r.d1) to buildJsonObject { put("track", pr.track.id); put("band", r.key); put("est", r.est) }
                }
            }))
            // A tap looks the counter up by its id property. An id that no longer matches leaves
            // the card null.
            GeoJsonSource(state, "counters", pointsJson(counters.map { c ->
                LatLon(c.lat, c.lon) to buildJsonObject { put("id", c.id); put("band", level(c).name.lowercase()) }
            })) { p -> card = counters.firstOrNull { it.id == p["id"]?.jsonPrimitive?.intOrNull } }
            // Tt points carry only their list index. A tap maps it back into tt, and getOrNull
            // gives null for an index past the current list.
            GeoJsonSource(state, "tomtom", pointsJson(tt.mapIndexed { i, p -> LatLon(p.lat, p.lon) to buildJsonObject { put("i", i) } })) { p ->
                card = p["i"]?.jsonPrimitive?.intOrNull?.let { tt.getOrNull(it) }
            }
            // The route and its local signs are drawn only while a trip is shown.
            trip?.let { tr ->
                GeoJsonSource(state, "route", linesJson(listOf(tr.line to buildJsonObject { put("place", tr.place.id) })))
                GeoJsonSource(state, "signs", pointsJson(tr.localSigns.map { s ->
                    s.p to buildJsonObject { put("kmh", s.kmh); put("low", s.low); put("lvl", s.lvl) }
                }))
            }
            // The tapped id is compared as text, since the property comes back as a JSON
            // primitive's content.
            GeoJsonSource(state, "places", pointsJson(places.map { p -> LatLon(p.lat, p.lon) to buildJsonObject { put("id", p.id) } })) { p ->
                editing = places.firstOrNull { it.id.toString() == p["id"]?.jsonPrimitive?.content }
            }
            // Sources exist only for enabled layers whose data has arrived. The tapped feature's
            // "i" is read as an index into that layer's items.
            for (l in layersOn) layerData[l]?.let { items ->
                GeoJsonSource(state, "layer-${l.key}", layerJson(l, items)) { p ->
                    p["i"]?.jsonPrimitive?.intOrNull?.let { i -> layerCard = l to items[i] }
                }
            }
            // Corner bounds are passed in the order s, w, n, e.
            radar?.let { ImageSource(state, "radar", it.url, listOf(it.s, it.w, it.n, it.e)) }
        }
        // A centre crosshair marks the spot while picking. Placing uses the camera target, which
        // is that centre.
        if (picking != null) Text("+", Modifier.align(Alignment.Center), fontSize = 40.sp, color = Color(0xFF111827))

        // The measured height feeds topPx for the camera fits.
        Column(Modifier.fillMaxWidth().background(Color(0xEEFFFFFF)).padding(8.dp)
            .onGloballyPositioned { topPx.intValue = it.size.height }, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (loading) Text(S.loading, fontSize = 13.sp)
            // The failure row shows only between loads. Retry bumps reload, which restarts the
            // traffic effect.
            if (fails.intValue > 0 && !loading) Row(verticalAlignment = Alignment.CenterVertically) {
                Text(S.failed, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                TextButton({ reload.intValue++ }) { Text(S.retry) }
            }
            updated?.let { Text("${S.updated} $it", fontSize = 11.sp, color = Color.Gray) }
            TripPanel(here, trip, places.isNotEmpty())
            // driving needs a fix, so fix is present here. The place's entry in toPlace is
            // preferred over the shown trip.
            if (driving && trip != null) DrivePanel(fix!!, plans.value.toPlace[trip.place.id] ?: trip, profiles.value)
            if (trip?.localSigns?.isNotEmpty() == true) Text(S.signsNote, fontSize = 11.sp, color = Color.Gray)
            if (places.isEmpty()) Text(S.noRoutes, fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                FilterChip(!plus30, { plus30 = false }, { Text(S.now) })
                FilterChip(plus30, { plus30 = true }, { Text(S.plus30) })
                // A template with id 0 marks a new place. On save, a real id is assigned (see
                // onSave below).
                TextButton({ picking = Place(0, "", 0.0, 0.0, 480, emptySet()) }) { Text(S.setPoint) }
                // Events arrive through the callback. Until then events stays null, which the
                // dialog shows as the denied message.
                TextButton({ calOpen = true; port.calendarEvents { events = it } }) { Text(S.fromCalendar) }
                if (trip != null) TextButton({ fitReq.intValue++ }) { Text(S.fitRoute) }
                here?.let { h -> TextButton({ scope.launch {
                    // Zooms so that 50 km spans the screen width around the current position.
                    state.animateCamera(CameraUpdate(Position(h.lon, h.lat), zoomFor(50_000.0, h.lat, widthDp))) } }) { Text(S.radius) } }
                // Stays visible while the simulation runs, so it can be stopped even after the
                // trip disappears.
                if (trip != null || simOn.value) TextButton({ simOn.value = !simOn.value }) { Text(if (simOn.value) S.simStop else S.sim) }
                if (places.isNotEmpty()) TextButton({ fullMap.value = !fullMap.value }) { Text(if (fullMap.value) S.myRoutes else S.wholeMap) }
                TextButton({ voiceOpen = true }) { Text(S.voice) }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                MapLayer.entries.forEach { l ->
                    FilterChip(l in layersOn, {
                        // The set is replaced first, so the check below sees the new state and
                        // drops cached items for a layer just switched off. The result is then
                        // persisted.
                        layersOn = if (l in layersOn) layersOn - l else layersOn + l
                        if (l !in layersOn) layerData.remove(l)
                        Layers.save(layersOn)
                    }, { Text(l.label, fontSize = 12.sp) })
                }
                FilterChip(radar != null, {
                    // Switching radar on fetches the frames and keeps the last one. A failure or
                    // an empty list leaves radar null.
                    if (radar != null) radar = null
                    else scope.launch { radar = runCatching { api.radar().lastOrNull() }.getOrNull() }
                }, { Text(S.radarBtn, fontSize = 12.sp) })
                // Formats the "report" layer into text. A failure leaves report null, so no dialog
                // opens.
                TextButton({ scope.launch { report = runCatching { reportText(api.layer("report")) }.getOrNull() } }) {
                    Text(S.report, fontSize = 12.sp) }
            }
        }

        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            radar?.let { Text(f(S.radarNote, hmLocal(it.valid)), fontSize = 12.sp) }
            picking?.let { tpl ->
                Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(10.dp)) {
                    Text(S.placeHint, fontSize = 13.sp)
                    Row {
                        Button({
                            // The place is set at the camera target, the point under the
                            // crosshair.
                            val c = state.cameraPosition.target
                            editing = tpl.copy(lat = c.latitude, lon = c.longitude); picking = null
                        }) { Text(S.placeHere) }
                        TextButton({ picking = null }) { Text(S.cancel) }
                    }
                } }
            }
            layerCard?.let { (l, o) -> LayerCard(api, l, o) { layerCard = null } }
            card?.let { CounterCard(it) { card = null } }
            Legend()
        }
    }

    editing?.let { p ->
        PlaceDialog(p, plans.value.toPlace[p.id]?.totalMin, onSave = { np ->
            val saved = if (np.id == 0L) np.copy(id = (places.maxOfOrNull { it.id } ?: 0L) + 1) else np
            val i = places.indexOfFirst { it.id == saved.id }
            if (i >= 0) places[i] = saved else places.add(saved)
            Places.save(places); editing = null
        }, onDelete = {
            places.removeAll { it.id == p.id }; Places.save(places); port.cancelAlarm(p.id); editing = null
        }, onDismiss = { editing = null })
    }
    // Picking an event creates a template with the title cut to 30 characters and the event's
    // local date and minute. Picking mode then starts so the location can be chosen on the map.
    if (calOpen) CalendarDialog(events, onPick = { e ->
        calOpen = false
        val at = localOf(e.beginMs)
        picking = Place(0, e.title.take(30), 0.0, 0.0, at.second, emptySet(), date = at.first)
    }) { calOpen = false }
    report?.let { r ->
        AlertDialog({ report = null }, { TextButton({ report = null }) { Text("✕") } }, title = { Text(S.report) },
            text = { Text(r, Modifier.verticalScroll(rememberScrollState()), fontSize = 13.sp) })
    }
    if (voiceOpen) VoiceDialog { voiceOpen = false }
}

/** Minutes from leaving to arriving: the travel and PlaceDialog's fixed 5-minute margin. */
private fun beforeArrival(travel: Int) = travel + 5

/** Leave time, or lateness, for the next place. */
@Composable
private fun TripPanel(here: LatLon?, trip: Plan?, hasPlaces: Boolean) {
    // Without a position, the no-position note shows only when places exist. Otherwise nothing is
    // shown.
    if (here == null) { if (hasPlaces) Text(S.noPos, fontSize = 13.sp); return }
    val t = trip ?: return
    val travel = t.totalMin.roundToInt()
    val now = nowLocal().second
    val leave = t.place.arriveMin - beforeArrival(travel)
    // With arrival at 480 and travel 25, leaving is due at 450. At minute 440 "leave in" is shown.
    // At 452, 452 + 25 = 477 ≤ 480, so "leave now" is shown, using up the margin. At 460 the
    // arrival would be 485, so "late" is shown.
    Text(when {
        leave > now -> f(S.leaveIn, hm(leave), t.place.name, hm(t.place.arriveMin), travel)
        now + travel <= t.place.arriveMin -> f(S.leaveNow, t.place.name, hm(t.place.arriveMin), travel)
        else -> f(S.late, hm(t.place.arriveMin), hm(now + travel))
    }, fontWeight = FontWeight.Bold, fontSize = 14.sp)
    // A route name gives the "via" line with mwKm. Otherwise the trip is shown as direct.
    Text(t.routeName?.let { f(S.via, it, t.mwKm) } ?: S.direct, fontSize = 12.sp)
}

/** Speed now, the recommended speed and limit on the track under the fix, and the arrival. */
@Composable
private fun DrivePanel(fix: Fix, trip: Plan, profiles: List<Profile>) {
    // Takes the first profile whose track projects the fix within the corridor. When several
    // match, the list order decides.
    val on = profiles.firstNotNullOfOrNull { pr ->
        pr.track.project(fix.lat, fix.lon, fix.bearing, 45.0)?.takeIf { it.off < Cfg.corridorM }?.let { pr to it.d }
    }
    val rec = on?.let { (pr, d) -> pr.recommend(d) }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("${S.speedNow} ${fix.speedKmh?.roundToInt() ?: "–"}", fontSize = 13.sp)
        rec?.kmh?.let { Text("${S.speedRec} $it", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        on?.let { (pr, d) -> pr.forecast(d, 0.0).lim?.let { Text("${S.limitSign} $it", fontSize = 13.sp) } }
        // Arrival is the current local minute plus the plan's total minutes.
        Text("${S.arrive} ${hm(nowLocal().second + trip.totalMin)}", fontSize = 13.sp)
    }
    // The jam warning appears only for the recommendation reasons "late" and "approach".
    if (rec != null && rec.reason in setOf("late", "approach")) Text(S.jamAhead, color = Color(0xFFDC2626), fontSize = 13.sp)
}

/**
 * Only Counter and TtPoint get a body. Anything that isn't a Counter is titled as a tt point.
 */
@Composable
private fun CounterCard(item: Any, onClose: () -> Unit) {
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (item is Counter) item.name else S.ttPoint, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClose) { Text("✕") }
        }
        when (item) {
            is Counter -> {
                Text("${item.road} ${item.dir}", fontSize = 12.sp)
                item.now?.speed?.let { Text("${S.speed}: ${it.roundToInt()} km/h", fontSize = 13.sp) }
                item.now?.flow?.let { Text("${S.flow}: $it ${S.vph}", fontSize = 13.sp) }
                limitKmh(item)?.let { Text("${S.limit}: $it km/h", fontSize = 13.sp) }
                // Shows the time of the latest reading, or the no-data text when there is none.
                Text("${S.at}: ${item.now?.let { hmLocal(it.at) } ?: S.noData}", fontSize = 12.sp)
            }
            is TtPoint -> {
                Text(item.name, fontSize = 12.sp)
                Text("${S.speed}: ${item.v.roundToInt()} km/h", fontSize = 13.sp)
                Text("${S.at}: ${hmLocal(item.at)}", fontSize = 12.sp)
            }
        }
    } }
}

@Composable
private fun Legend() {
    Card { Column(Modifier.padding(8.dp)) {
        Text(S.legendTitle, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            BAND_COLORS.forEach { (k, c) ->
                Box(Modifier.size(14.dp, 6.dp).background(c))
                // Thresholds come from Cfg. For example, a greenRatio of 0.8 gives "≥80%". Red is
                // labelled below the yellow ratio.
                Text(when (k) { "free" -> "✓"; "green" -> "≥${(Cfg.greenRatio * 100).roundToInt()}%"
                    "yellow" -> "≥${(Cfg.yellowRatio * 100).roundToInt()}%"; "red" -> "<${(Cfg.yellowRatio * 100).roundToInt()}%"
                    else -> S.noData }, fontSize = 10.sp)
            }
        }
        Text("┄ ${S.estimate}", fontSize = 10.sp)
        Text("┈ ${S.byTomTom}", fontSize = 10.sp)
    } }
}

@Composable
private fun CalendarDialog(events: List<CalEvent>?, onPick: (CalEvent) -> Unit, onClose: () -> Unit) {
    AlertDialog(onClose, { TextButton(onClose) { Text(S.cancel) } }, title = { Text(S.calTitle) }, text = {
        Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            when {
                // A null list shows the denied message, while an empty list shows the none
                // message.
                events == null -> Text(S.calDenied)
                events.isEmpty() -> Text(S.calNone)
                else -> events.forEach { e ->
                    val (day, min) = localOf(e.beginMs)
                    Column(Modifier.fillMaxWidth().clickable { onPick(e) }.padding(4.dp)) {
                        Text("${dm(day)} ${hm(min)}  ${e.title}", fontSize = 14.sp)
                        e.location?.let { Text(f(S.calPlace, it), fontSize = 12.sp, color = Color.Gray) }
                    }
                }
            }
            Text(S.calPrivacy, fontSize = 11.sp, color = Color.Gray)
        }
    })
}

@Composable
private fun VoiceDialog(onClose: () -> Unit) {
    // Voices are read once, when the dialog is first composed.
    val voices = remember { Voice.voices() }
    AlertDialog(onClose, { TextButton(onClose) { Text("✕") } }, title = { Text(S.voice) }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (voices.isEmpty()) Text(S.voiceNone, fontSize = 13.sp)
            else {
                TextButton({ Voice.choose(null) }) { Text(S.voiceAuto) }
                voices.forEachIndexed { i, v ->
                    TextButton({ Voice.choose(v.id) }) {
                        // Each label shows the voice's number, a quality tag at quality 4 or more,
                        // a network tag when not local, and a check mark for the current voice.
                        Text(listOfNotNull(f(S.voiceN, i + 1), S.voiceHq.takeIf { v.quality >= 4 }, S.voiceNet.takeIf { !v.local })
                            .joinToString(" · ") + if (Voice.current() == v.id) " ✓" else "")
                    }
                }
            }
            // Speaks a sample leave-soon line, using 5 minutes, arrival at 480 and 25 minutes of
            // travel.
            OutlinedButton({ Voice.say(Speech.leaveSoon(5, S.work, 480, 25)) }) { Text(S.voiceTry) }
        }
    })
}
