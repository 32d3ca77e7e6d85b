package si.quanovio.antiguzba

/** Build the routing profiles: every track once on its own, then each non-ring
 * profile again with the ring profiles passed in. */
suspend fun buildProfiles(
    trs: List<Track>,
    cs: List<Counter>,
    rec: Map<Int, List<DoubleArray>>,
    nowS: Double,
    tt: List<TtPoint>,
): List<Profile> {
    val all = trs.map { Profile(it, cs, rec, nowS, ttPoints = tt) }
    val rings = all.filter { it.ring }
    // Ring profiles keep their first build; only non-ring ones are rebuilt with the rings.
    return all.map { if (it.ring) it else Profile(it.track, cs, rec, nowS, rings, tt) }
    }
