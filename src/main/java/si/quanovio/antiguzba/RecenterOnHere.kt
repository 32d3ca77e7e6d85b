/*
 * Moves the camera at most once per flag state. A trip that has not been fitted yet is framed with
 * fitRoute. Otherwise the view centres on the location at the zoom zoomFor gives for 50000.0 at
 * that latitude and width.
 */
package si.quanovio.antiguzba

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density
import org.maplibre.compose.camera.CameraUpdate
import org.maplibre.compose.map.MapState
import org.maplibre.spatialk.geojson.Position

/** One centring pass: no fix, no-op; a fresh route to fit wins; already-centred latches. */
suspend fun recenterOnHere(
    here: LatLon?,
    trip: Plan?,
    state: MapState,
    widthDp: Float,
    routeFitted: MutableState<Boolean>,
    centred: MutableState<Boolean>,
    driving: Boolean,
    places: SnapshotStateList<Place>,
    density: Density,
    plans: MutableState<Plans>,
    fullMap: MutableState<Boolean>,
    topPx: MutableIntState,
) {
    val h = here ?: return
    if (trip != null && !routeFitted.value) {
        // Both flags are set before fitting, so the centring branch below also stays off on later
        // calls.
        routeFitted.value = true
        centred.value = true
        fitRoute(driving, places, density, state, plans, fullMap, topPx, trip)
        return
    }
    if (centred.value) return
    centred.value = true
    state.animateCamera(CameraUpdate(Position(h.lon, h.lat), zoomFor(50000.0, h.lat, widthDp)))
}
