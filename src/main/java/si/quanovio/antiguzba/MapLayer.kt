/*
 * Map overlay kinds, each with a Prefs key, an API name and a refresh interval in milliseconds: 30
 * minutes for cameras and rest areas, 5 minutes for the others.
 */
package si.quanovio.antiguzba

enum class MapLayer(val key: String, val api: String, val everyMs: Long) {
    CAMERAS("cam", "cameras", 30 * 60_000L),
    REST("rest", "restareas", 30 * 60_000L),
    CHARGERS("ev", "chargers", 5 * 60_000L),
    WEATHER("wx", "weather", 5 * 60_000L),
    WIND("wind", "wind", 5 * 60_000L);

    /**
     * Localized text from S, read again on each access.
     */
    val label get() = when (this) {
        CAMERAS -> S.layCam
        REST -> S.layRest
        CHARGERS -> S.layEv
        WEATHER -> S.layWx
        WIND -> S.layWind
    }
}
