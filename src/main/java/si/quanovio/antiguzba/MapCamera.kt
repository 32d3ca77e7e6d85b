/*
 * Turns ground spans into web-mercator zoom levels and fits the camera to a route line. fitRoute
 * takes the line's bounding box and chooses the tighter of the width and height zooms for the area
 * below the top panel, capped at 16. It then moves the centre north by half the panel's height, so
 * the route sits in the visible part. It also leaves the whole-map view and can switch the shown
 * plan in the same call.
 */
package si.quanovio.antiguzba

import android.content.res.Resources
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density
import kotlin.math.cos
import kotlin.math.ln
import org.maplibre.compose.camera.CameraUpdate
import org.maplibre.compose.map.MapState
import org.maplibre.spatialk.geojson.Position

/** Web-mercator zoom (512-dp tiles) at which [spanM] metres fill [widthDp] at latitude [lat]. */
fun zoomFor(spanM: Double, lat: Double, widthDp: Float): Double =
    ln(40_075_016.686 * cos(rad(lat)) * widthDp / (512.0 * spanM)) / ln(2.0)

/** Fits the camera to [trip]'s line in the part of the map below the top panel ([topPx]) and leaves
 *  the whole-map view; with [show], [tip] becomes the plan shown. */
suspend fun fitRoute(
    driving: Boolean,
    places: SnapshotStateList<Place>,
    density: Density,
    state: MapState,
    plans: MutableState<Plans>,
    fullMap: MutableState<Boolean>,
    topPx: MutableIntState,
    trip: Plan,
    show: Boolean = false,
    tip: Plan? = null,
) {
    // Any fit leaves the whole-map view.
    fullMap.value = false
    // Only the shown plan changes. The per-place plans are kept.
    if (show) plans.value = Plans(plans.value.toPlace, tip)
    // The bounding box of the line. minOf and maxOf need at least one point.
    val s = trip.line.minOf { it.lat }; val n = trip.line.maxOf { it.lat }
    val w = trip.line.minOf { it.lon }; val e = trip.line.maxOf { it.lon }
    val lat = (s + n) / 2
    // Uses the whole display's size, not the map view's.
    val dm = Resources.getSystem().displayMetrics
    val widthDp = dm.widthPixels / density.density
    // Height below the top panel, never less than 1 px.
    val heightDp = (dm.heightPixels - topPx.intValue).coerceAtLeast(1) / density.density
    // A 20 % margin round the route; a short route is not zoomed in past 16.
    val spanX = distanceM(lat, w, lat, e) * 1.2 + 1.0
    val spanY = distanceM(s, w, n, w) * 1.2 + 1.0
    val zoom = minOf(zoomFor(spanX, lat, widthDp), zoomFor(spanY, lat, heightDp), 16.0)
    // The visible middle is topPx/2 below the map's: the camera looks that much further north.
    val mPerDp = 40_075_016.686 * cos(rad(lat)) / (512.0 * Math.pow(2.0, zoom))
    // Converts half the panel height to metres and then to degrees of latitude. For example, with
    // topPx 400 at density 2 the shift is 100 dp. At zoom 12 and lat 46 that is about 13.3 m per
    // dp, so about 1,330 m, or about 0.012°.
    val up = topPx.intValue / 2 / density.density * mPerDp / 111_320.0
    state.animateCamera(CameraUpdate(Position((w + e) / 2, lat + up), zoom))
}
