// Stand-in for the map renderer org.maplibre.compose (a renderer, not served for this build): it
// keeps the camera state it is given and draws nothing.
package org.maplibre.compose.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.camera.CameraUpdate

/** The camera of one map. */
class MapState {
    var cameraPosition by mutableStateOf(CameraPosition())

    /** Moves the camera at once; there is no animation to wait for. */
    suspend fun animateCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target, update.zoom ?: cameraPosition.zoom)
    }
}
