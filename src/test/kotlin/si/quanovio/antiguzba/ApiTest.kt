/*
 * Robolectric tests of Api and Roads against the server that Stand.use() sets up. They check that
 * traffic feeds parse, that an account code is created, moved and deleted, that an unknown plan
 * gives no offer, and that the road graph downloads and routes.
 */
package si.quanovio.antiguzba

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Before fun setUp() = Stand.use()

    /**
     * Counter 105 reads red and 104 free, 107 has no current value, and 201's heading is 240,
     * checked as 260 − 20.
     */
    @Test fun trafficReadsJoinAndParse() = runBlocking {
        val api = Api()
        val cs = api.counters().associateBy { it.id }
        assertEquals(Level.RED, level(cs[105]!!))
        assertEquals(Level.FREE, level(cs[104]!!))
        assertNull(cs[107]!!.now)
        assertEquals(260.0, cs[201]!!.heading!! + 20, 0.001)
        val tracks = api.tracks()
        assertEquals("A1 Koper – Ljubljana", tracks.first { it.id == "a1-ko-lj" }.name)
        val rows = api.recent()[105]!!
        assertTrue(rows.size >= 3 && rows.last()[2] < rows.first()[2])
        assertEquals(2, api.tomtom().size)
        val frame = api.radar().last()
        // Radar frames point at the same server, with s below n.
        assertTrue(frame.url.startsWith(Stand.server.base) && frame.s < frame.n)
        assertNotNull(decodeImage(api.bytesAbs(frame.url)))
        val cam = layerItems(api.layer("cameras")).first()
        assertNotNull(decodeImage(api.bytesAbs(cam["img"].toString().trim('"'))))
        assertTrue(reportText(api.layer("report")).contains("Burja na odseku Razdrto – Vipava.\nOmejitev"))
    }

    /**
     * Moving gives a new code and makes the old one throw CodeLost; deleting does the same to the
     * new one. The moved account carries 8 rule trips from the server's data.
     */
    @Test fun accountIsCreatedMovedAndDeleted() = runBlocking {
        val api = Api()
        val code = api.createCode()
        assertEquals(code, findCode(code))
        assertEquals(0, api.summary(code).trips)
        val moved = api.move(code)
        try { api.summary(code); fail() } catch (_: CodeLost) {}
        assertEquals(8, api.summary(moved).ruleTrips)
        api.deleteCode(moved)
        try { api.summary(moved); fail() } catch (_: CodeLost) {}
    }

    /**
     * Plan 404 was never synced for this new code, so offer returns null.
     */
    @Test fun offerForAPlanTheServerHasNotIsNull() = runBlocking {
        val api = Api()
        assertNull(api.offer(api.createCode(), "404", todayLocal().toString(), 450))
    }

    @Test fun downloadedRoadGraphRoutesOnTheMotorway() = runBlocking {
        // A cut-off stored file loads no graph, and is downloaded again on the next try.
        Roads.store = AndroidBlobStore(RuntimeEnvironment.getApplication()).apply { write("roads-si.bin.gz", byteArrayOf(31, -117, 8)) }
        Stand.noRoadGraph()
        Roads.ensure(Api())
        assertNull(Roads.graph)
        Roads.ensure(Api())
        val g = Roads.graph!!
        val a = g.snap(46.0405, 14.4705)!!
        val b = g.snap(45.5490, 13.7400)!!
        val r = g.route(a, b) { e, _ -> g.eSpeed[e].toDouble() }!!
        // Each move indexes eFlags after shr 1, and at least one edge of the route must have bit 2
        // set, the mark the test takes for motorway.
        assertTrue(r.moves.any { g.eFlags[it shr 1] and 2 != 0 })
        // A road route is longer than the straight-line distance between the snapped points.
        assertTrue(r.meters > distanceM(a.p.lat, a.p.lon, b.p.lat, b.p.lon))
    }
}
