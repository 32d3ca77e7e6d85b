/*
 * Writes a four-node graph byte by byte in the binary layout RoadGraph parses, then checks
 * parsing, edge geometry, snapping and fastest routing against it. All tests share the graph g,
 * laid out in the comment above it. Moves number 2·e when edge e is run forward and 2·e + 1 when
 * it is run backward.
 */
package si.quanovio.antiguzba

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RoadGraphTest {
    // Nodes: 0 (46.00, 14.00), 1 (46.00, 14.01), 2 (46.01, 14.01), 3 (46.00, 14.02).
    // Edges: e0 0–1 (50), e1 1–2 (50, bent through one point), e2 1→3 one-way motorway (130), e3 2–3 (50).
    private val g = RoadGraph(ByteArrayOutputStream().apply {
        // Values are written low byte first, so 1 becomes 01 00 00 00.
        fun i32(v: Int) { for (k in 0 until 4) write(v shr (8 * k) and 0xff) }
        // Coordinates are stored as whole micro-degrees, so 46.01 becomes 46 010 000.
        fun pt(lat: Double, lon: Double) { i32((lat * 1e6).toInt()); i32((lon * 1e6).toInt()) }
        i32(RoadGraph.MAGIC); i32(4)
        pt(46.0, 14.0); pt(46.0, 14.01); pt(46.01, 14.01); pt(46.0, 14.02)
        // Each edge is two node indexes, a flags byte and a speed byte, then a count of bend
        // points followed by those points.
        i32(4)
        i32(0); i32(1); write(0); write(50); i32(0)
        i32(1); i32(2); write(0); write(50); i32(1); pt(46.005, 14.012)
        i32(1); i32(3); write(3); write(130); i32(0)
        i32(2); i32(3); write(0); write(50); i32(0)
    }.toByteArray())

    @Test fun parsesNodesEdgesLengthsAndMoves() {
        assertEquals(46_010_000, g.nLat[2])
        assertEquals(3, g.eFlags[2])
        assertEquals(130, g.eSpeed[2])
        assertEquals(distanceM(46.0, 14.0, 46.0, 14.01), g.eLen[0].toDouble(), 0.5)
        assertEquals(listOf(LatLon(46.0, 14.01), LatLon(46.005, 14.012), LatLon(46.01, 14.01)), g.points(1))
        // Node 1 leaves by e0 backwards, e1 and the one-way e2; node 3 only by e3 backwards.
        assertEquals(setOf(1, 2, 4), (g.adjStart[1] until g.adjStart[2]).map { g.adj[it] }.toSet())
        // A node's moves sit in adj from adjStart[n] up to adjStart[n + 1]. Move 7 is e3 run
        // backward, from node 3 to node 2.
        assertEquals(listOf(7), (g.adjStart[3] until g.adjStart[4]).map { g.adj[it] })
        // Cutting e1 between its full length and 0 gives only the bend, never the end nodes. The
        // first 10 m hold nothing, because the bend lies about 580 m in.
        assertEquals(listOf(LatLon(46.005, 14.012)), g.cut(1, g.eLen[1].toDouble(), 0.0))
        assertEquals(emptyList<LatLon>(), g.cut(1, 0.0, 10.0))
    }

    @Test fun snapsToTheNearestEdgeAlongTheHeading() {
        val s = g.snap(46.0003, 14.005)!!
        assertEquals(0, s.e)
        assertEquals(distanceM(46.0, 14.0, 46.0, 14.005), s.t, 1.0)
        // The point lies 0.0003° of latitude, about 33 m, north of e0.
        assertEquals(33.0, s.off, 1.5)
        // Riding west, the one-way e2 (east) doesn't count; e0 does either way.
        assertEquals(2, g.snap(46.0001, 14.015, 90.0)!!.e)
        assertEquals(3, g.snap(46.0001, 14.015, 270.0)!!.e)
        assertNull(g.snap(47.0, 15.0))
        // Edges e0, e1 and e2 meet at node 1, about 77 m east of the point; the filter keeps any
        // e3 result out of the check.
        assertEquals(listOf(0, 1, 2), g.edgesNear(46.0, 14.009, 100.0).sorted().filter { it < 3 })
    }

    @Test fun routesFastestAndKeepsOneWays() {
        val kmh = { e: Int, _: Boolean -> g.eSpeed[e].toDouble() }
        val a = g.snap(46.0, 14.001)!!; val b = g.snap(46.0, 14.019)!!
        val r = g.route(a, b, kmh)!!
        assertEquals(listOf(0, 4), r.moves.toList())
        assertEquals(distanceM(46.0, 14.001, 46.0, 14.019), r.meters, 2.0)
        // Back, the one-way e2 can only be left at its B end: on via e3 and e1 backwards, then e0
        // entered at B.
        val back = g.route(b, a, kmh)!!
        assertEquals(listOf(4, 4 + 3, 2 + 1, 0 + 1), back.moves.toList())
        // The way back has to detour through node 2 on 50 km/h edges instead of taking e2 at 130
        // km/h.
        assertTrue(back.seconds > r.seconds)
        // Along one edge, no search.
        assertEquals(listOf(1), g.route(g.snap(46.0, 14.008)!!, g.snap(46.0, 14.002)!!, kmh)!!.moves.toList())
    }
}
