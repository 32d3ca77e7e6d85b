package si.quanovio.antiguzba

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density
import org.maplibre.compose.map.MapState

/** Once a fit has been requested and there is a trip, fits the camera to the route. */
suspend fun fitOnRequest(
    trip: Plan?,
    fitReq: MutableIntState,
    driving: Boolean,
    places: SnapshotStateList<Place>,
    density: Density,
    state: MapState,
    plans: MutableState<Plans>,
    fullMap: MutableState<Boolean>,
    topPx: MutableIntState,
) {
    // fitReq is never reset here, so while it stays positive every call with a trip refits.
    if (fitReq.intValue > 0 && trip != null)
        fitRoute(driving, places, density, state, plans, fullMap, topPx, trip)
}
