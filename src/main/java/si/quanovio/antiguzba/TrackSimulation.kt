/*
 * While simulation is on, this only records that in simWas. On the first call after it turns off,
 * it restores the camera once. It waits 300 ms, snapshots the real fix, profiles and places, and
 * plans on Roads.worker. It then picks fitRoute, centring or a fixed overview.
 */
package si.quanovio.antiguzba

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.maplibre.compose.camera.CameraUpdate
import org.maplibre.compose.map.MapState
import org.maplibre.spatialk.geojson.Position

/** Leaves simulation and brings the real view back — route-fitted when a plan can be
 * made from the real fix, centred on the real fix when there is none, else the default overview. */
suspend fun trackSimulation(
    next: Place?,
    places: SnapshotStateList<Place>,
    state: MapState,
    widthDp: Float,
    simOn: MutableState<Boolean>,
    simWas: MutableState<Boolean>,
    real: androidx.compose.runtime.State<Fix?>,
    profiles: MutableState<List<Profile>>,
    driving: Boolean,
    density: Density,
    plans: MutableState<Plans>,
    fullMap: MutableState<Boolean>,
    topPx: MutableIntState,
) {
    if (simOn.value) { simWas.value = true; return }
    // A false simWas means no simulation has just ended, so there is nothing to restore.
    if (!simWas.value) return
    simWas.value = false
    delay(300L)
    val r = real.value
    val prs = profiles.value
    val ps = places.toList()
    // Planning needs a real fix, a next place and profiles; without all three, trip and tip are
    // both null.
    val (trip, tip) = if (r != null && next != null && prs.isNotEmpty())
        withContext(Roads.worker) {
            val h = LatLon(r.lat, r.lon); plan(h, next, prs) to nextPlan(prs, ps, h)
        }
    else null to null
    when { trip != null -> fitRoute(
        driving, places, density, state, plans, fullMap, topPx, trip, true, tip) ;
        r != null -> state.animateCamera(CameraUpdate(Position(r.lon, r.lat),
            zoomFor(50000.0, r.lat, widthDp))) ;
        else -> state.animateCamera(CameraUpdate(Position(14.8, 46.1), 7.05)) }
}
