/*
 * Persists the enabled map layers in Prefs as a comma-joined list of layer keys.
 */
package si.quanovio.antiguzba

object Layers {
    private const val KEY = "agz_layers"
    fun load(): Set<MapLayer> {
        val raw = Prefs.get(KEY)
        // Saved keys that match no layer are dropped.
        if (raw != null) return raw.split(",").mapNotNull { k -> MapLayer.entries.find { it.key == k } }.toSet()
        // These defaults apply only when nothing was saved.
        return setOf(MapLayer.CAMERAS, MapLayer.REST, MapLayer.WEATHER)
    }
    fun save(s: Set<MapLayer>) = Prefs.set(KEY, s.joinToString(",") { it.key })
}
