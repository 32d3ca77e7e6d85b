// Stand-in for the map renderer org.maplibre.compose (a renderer, not served for this build): it
// keeps the camera state it is given and draws nothing.
package org.maplibre.compose.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.camera.CameraUpdate

/** The camera of one map and what is drawn on it: GeoJSON sources and images, by id. */
class MapState {
    var cameraPosition by mutableStateOf(CameraPosition())
    val sources = mutableStateMapOf<String, JsonObject>()
    val images = mutableStateMapOf<String, ImageOverlay>()
    internal val onClick = HashMap<String, (JsonObject) -> Unit>()

    /** The features of a source, as given. */
    fun features(source: String): List<JsonObject> =
        (sources[source]?.get("features") as? JsonArray)?.map { it.jsonObject } ?: emptyList()

    /** A tap on feature [index] of [source]: its click handler gets the feature's properties. */
    fun click(source: String, index: Int) {
        onClick[source]?.invoke(features(source)[index]["properties"]!!.jsonObject)
    }

    /** Moves the camera at once; there is no animation to wait for. */
    suspend fun animateCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target, update.zoom ?: cameraPosition.zoom)
    }

    companion object {
        /** The state of the map on screen, for a run to read. */
        var shown: MapState? = null
    }
}

/** An image drawn over the box south, west, north, east. */
data class ImageOverlay(val url: String, val bbox: List<Double>)
