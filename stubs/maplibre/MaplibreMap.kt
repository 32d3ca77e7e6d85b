// Stand-in for the map renderer org.maplibre.compose (a renderer, not served for this build): the
// map keeps the sources and images it is given in its MapState and draws a plain background.
package org.maplibre.compose.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

@Composable
fun MaplibreMap(state: MapState, modifier: Modifier = Modifier, content: @Composable () -> Unit = {}) {
    SideEffect { MapState.shown = state }
    Box(modifier.background(Color(0xFFE5E7EB))) { content() }
}

/** A GeoJSON source drawn on the map; [onClick] gets a tapped feature's properties. */
@Composable
fun GeoJsonSource(state: MapState, id: String, geoJson: String, onClick: ((kotlinx.serialization.json.JsonObject) -> Unit)? = null) {
    DisposableEffect(id, geoJson) {
        state.sources[id] = Json.parseToJsonElement(geoJson).jsonObject
        if (onClick != null) state.onClick[id] = onClick
        onDispose { state.sources.remove(id); state.onClick.remove(id) }
    }
}

/** An image (by URL) drawn over a box of south, west, north, east. */
@Composable
fun ImageSource(state: MapState, id: String, url: String, bbox: List<Double>) {
    DisposableEffect(id, url) {
        state.images[id] = ImageOverlay(url, bbox)
        onDispose { state.images.remove(id) }
    }
}
