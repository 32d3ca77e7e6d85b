package si.quanovio.antiguzba

/** Runs one [Coord.syncPlans] pass for the given places, departure times and origin. */
suspend fun syncPlansOnce(api: Api, ps: List<Place>, departs: Map<Long, Int>, from: LatLon) {
    // All arguments are forwarded unchanged, and failures from Coord.syncPlans propagate.
    Coord.syncPlans(api, ps, departs, from)
}
