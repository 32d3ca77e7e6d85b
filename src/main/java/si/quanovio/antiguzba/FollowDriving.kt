package si.quanovio.antiguzba

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density
import org.maplibre.compose.camera.CameraUpdate
import org.maplibre.compose.map.MapState
import org.maplibre.spatialk.geojson.Position

/** One follow-camera step while driving: without a trip we re-centre on the fix (zooming
 * in when far out); with a trip we refit the route at most every 30 s while the fix is within 1 km of its start. */
suspend fun followDriving(
    fix: Fix?,
    driving: Boolean,
    trip: Plan?,
    state: MapState,
    lastFit: MutableState<Long>,
    places: SnapshotStateList<Place>,
    density: Density,
    plans: MutableState<Plans>,
    fullMap: MutableState<Boolean>,
    topPx: MutableIntState,
) {
    val f = fix ?: return
    if (!driving) return
    if (trip == null) {
        // Below zoom 11 it zooms to 12.5; otherwise null is passed for zoom.
        state.animateCamera(CameraUpdate(Position(f.lon, f.lat),
            if (state.cameraPosition.zoom < 11.0) 12.5 else null))
    } else if (f.timeMs - lastFit.value > 30_000L &&
        distanceM(trip.line.first().lat, trip.line.first().lon, f.lat, f.lon) < 1_000.0) {
        // Stamped with fix time, e.g. fit at 100000 ms, next refit needs a fix after 130000 ms.
        lastFit.value = f.timeMs
        fitRoute(driving, places, density, state, plans, fullMap, topPx, trip)
    }
}
