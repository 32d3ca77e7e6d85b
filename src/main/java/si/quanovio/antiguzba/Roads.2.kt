package si.quanovio.antiguzba

import java.util.ArrayList
import kotlin.math.abs
import kotlin.math.max

/**
 * Fastest route between two snapped points. A* over the graph's nodes: every edge costs its length
 * over the speed [kmh] gives for it (at least 5 km/h). One-way edges are ridden A→B only. The
 * heuristic assumes no road is faster than 130 km/h. Returns null when the target can't be reached.
 */
fun RoadGraph.route(
  s: RoadGraph.Snap, to: RoadGraph.Snap,
  kmh: (e: Int, back: Boolean) -> Double,
): RoadRoute? {
  // Edge flag bit 0 marks a one-way edge.
  val n = nLat.size
  fun oneway(e: Int) = eFlags[e] and 1 != 0
  fun speed(e: Int, back: Boolean) = max(5.0, kmh(e, back)) / 3.6       // m/s, floored so a speed of 0 can't stall the search
  // Both points on the same edge and reachable along it: no graph search needed
  if (s.e == to.e && (to.t >= s.t || !oneway(s.e))) {
    val sec = abs(to.t - s.t) / speed(s.e, to.t < s.t)
    // Refs hold edge·2, plus 1 when the edge is ridden B→A, the same encoding as prev.
    return RoadRoute(listOf(s.p) + cut(s.e, s.t, to.t) + to.p, sec, abs(to.t - s.t), intArrayOf(s.e * 2 + if (to.t < s.t) 1 else 0))
  }
  val dist = FloatArray(n) { Float.MAX_VALUE }
  val prev = IntArray(n) { -1 }                            // move (edge·2 | ridden B→A) that reached the node; -2 / -3 = left the start edge at B / A
  val tLat = to.p.lat; val tLon = to.p.lon
  // seconds to the target at 130 km/h
  fun h(v: Int) = distanceM(nLat[v] / 1e6, nLon[v] / 1e6, tLat, tLon) / 36.11111111111111
  val heap = MinHeap()
  fun push(v: Int, d: Double, mv: Int) { if (d < dist[v]) { dist[v] = d.toFloat(); prev[v] = mv; heap.add(h(v) + d, v) } }
  val len0 = eLen[s.e].toDouble()
  // Leaving at B costs the rest of the start edge: with a length of 120 m and t = 20 m, 100 m are
  // ridden.
  push(eB[s.e], (len0 - s.t) / speed(s.e, false), -2)
  if (!oneway(s.e)) push(eA[s.e], s.t / speed(s.e, true), -3)
  val lenT = eLen[to.e].toDouble()
  var bestEnd = Double.MAX_VALUE
  var endNode = -1
  var atB = false                                          // the target edge is entered at its B end
  var settled = 0
  while (heap.size > 0) {
    val (f, v) = heap.poll()
    if (f >= bestEnd) break                                // nothing left in the heap can beat the best end
    val dv = dist[v].toDouble()
    // f minus h(v) gives back the cost that was pushed; dist is a Float, hence the tolerance.
    if (f - h(v) > dv + 0.001) continue                    // stale heap entry
    // Caps the work; a target end found before the cap is still returned.
    if (++settled > 400_000) break
    if (v == eA[to.e]) {                                   // reached the target edge's A end
      val c = to.t / speed(to.e, false) + dv
      if (c < bestEnd) { bestEnd = c; endNode = v; atB = false }
    }
    if (v == eB[to.e] && !oneway(to.e)) {                  // reached the target edge's B end
      val c = (lenT - to.t) / speed(to.e, true) + dv
      if (c < bestEnd) { bestEnd = c; endNode = v; atB = true }
    }
    for (k in adjStart[v] until adjStart[v + 1]) {
      val mv = adj[k]
      val e = mv shr 1
      val back = mv and 1 == 1
      val w = if (back) eA[e] else eB[e]
      push(w, eLen[e] / speed(e, back) + dv, mv)
    }
  }
  if (endNode < 0) return null
  val moves = ArrayList<Int>()
  var v = endNode
  // Walk back until the start marker (-2 or -3) takes the place of a move.
  while (prev[v] >= 0) {
    val mv = prev[v]
    moves.add(mv)
    val e = mv shr 1
    // A move ridden B→A came from the edge's B end.
    v = if (mv and 1 == 1) eB[e] else eA[e]
  }
  moves.reverse()
  val seed = prev[v] == -3                                // the start edge is left towards its A end
  val line = ArrayList<LatLon>()
  line.add(s.p)
  if (seed) line.addAll(cut(s.e, s.t, 0.0)) else line.addAll(cut(s.e, s.t, len0))
  var meters = if (seed) s.t else len0 - s.t
  for (mv in moves) { val e = mv shr 1; val pl = points(e); line.addAll(if (mv and 1 == 1) pl.reversed() else pl); meters += eLen[e] }
  // When entered at B, the target edge is ridden from its B end back to to.t.
  line.addAll(if (atB) cut(to.e, lenT, to.t) else cut(to.e, 0.0, to.t))
  line.add(to.p)
  meters += if (atB) lenT - to.t else to.t
  val refs = IntArray(moves.size + 2)
  refs[0] = s.e * 2 + (if (seed) 1 else 0)
  moves.forEachIndexed { i, mv -> refs[i + 1] = mv }
  refs[refs.size - 1] = to.e * 2 + (if (atB) 1 else 0)
  return RoadRoute(line, bestEnd, meters, refs)
}
