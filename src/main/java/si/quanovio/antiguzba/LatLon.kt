package si.quanovio.antiguzba

/** A point in degrees. */
data class LatLon(val lat: Double, val lon: Double)
