// Stand-in for the map renderer org.maplibre.compose (a renderer, not served for this build): it
// keeps the camera state it is given and draws nothing.
package org.maplibre.compose.camera

import org.maplibre.spatialk.geojson.Position

/** Where the camera looks and how far in. */
data class CameraPosition(val target: Position = Position(14.8, 46.1), val zoom: Double = 7.05)

/** A move of the camera to [target]; a null [zoom] keeps the current one. */
class CameraUpdate(val target: Position, val zoom: Double? = null)
