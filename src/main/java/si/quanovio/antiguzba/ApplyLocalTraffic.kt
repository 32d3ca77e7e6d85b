package si.quanovio.antiguzba

/** Apply the counters and travel-time points as local traffic on the road graph. */
suspend fun applyLocalTraffic(g: RoadGraph, cs: List<Counter>, tt: List<TtPoint>) {
    // The graph and inputs are passed to Roads.setLocalTraffic unchanged.
    Roads.setLocalTraffic(g, cs, tt)
}
