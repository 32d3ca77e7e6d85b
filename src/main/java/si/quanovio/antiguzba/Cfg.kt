/*
 * Groups tuning values as const vals in one object, and the compiler inlines each value where it
 * is used, so a change takes effect only after recompiling.
 */
package si.quanovio.antiguzba

/** Tunable constants. */
object Cfg {
    const val yellowRatio = 0.50
    const val greenRatio = 0.80
    const val defaultVmax = 130
    const val smoothN = 3
    const val trendWindowMin = 20
    const val trendDamp = 0.3
    const val trendMinPts = 3
    const val corridorM = 60.0
    const val stripeStepM = 250.0

    const val influenceMinM = 3_000.0
    const val influenceMaxM = 20_000.0

    // Recommendation limits, km/h
    const val recMinKmh = 60
    /**
     * recFloorKmh, at 30, sits below recMinKmh, at 60.
     */
    const val recFloorKmh = 30

    const val fillMaxM = 20_000.0

    const val pieceMaxM = 5_000.0

    // Heading tolerance, degrees
    const val indexHeadingTolDeg = 70.0
    // Staleness threshold, minutes
    const val ttStaleMin = 55

}
