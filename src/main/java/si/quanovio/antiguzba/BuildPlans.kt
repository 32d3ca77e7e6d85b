package si.quanovio.antiguzba

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

/** Live mode with a known next place plans only that place and keeps the other plans;
 * otherwise every place is planned, checking for cancellation between places, and the next plan is recomputed. */
suspend fun buildPlans(
    drv: Boolean,
    h: LatLon?,
    nx: Place?,
    old: Plans,
    prs: List<Profile>,
    hd: Double?,
    ps: List<Place>,
): Plans = coroutineScope {
    if (drv && h != null && nx != null)
        // Other places keep their old plans, and the old shown plan stays unchanged.
        Plans(old.toPlace + (nx.id to plan(h, nx, prs, heading = hd)), old.shown)
    else {
        // Without a position every per-place plan is dropped, yet nextPlan still runs with null.
        val byId: Map<Long, Plan> = h?.let {
            ps.associate { p ->
                coroutineContext.ensureActive()
                p.id to plan(h, p, prs, heading = hd)
            }
        } ?: emptyMap()
        val shownPlan = nextPlan(prs, ps, h)
        Plans(byId, shownPlan)
    }
}
