/*
 * Robolectric and Compose tests of MainActivity's map screen: counter cards, forecast bands, layer
 * chips, picking a place with an alarm, the trip and driving panels, switching language, and
 * recovery after a failed load. The Before rule runs ahead of the activity rule, so per-test state
 * chosen by method name is in place when the activity first composes.
 */
package si.quanovio.antiguzba

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.map.MapState
import org.maplibre.spatialk.geojson.Position
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: TestRule = RuleChain.outerRule(Before { d ->
        L.set("en"); Stand.use()
        when (d.methodName) {
            "tripPanelTellsWhenToLeave", "simulatedDriveShowsTheDrivingPanelOnTheRoute" -> atLjubljanaWithAPlace()
            // No road graph yet, as on a first start.
            "failedLoadShowsRetryAndRecovers" -> { Stand.server.down = true; Stand.noRoadGraph() }
        }
    }).around(app)

    /**
     * A place in Koper today, with arrival three hours from now capped at 23:59, plus a GPS fix in
     * Ljubljana, so that a trip panel and an A1 route appear.
     */
    private fun atLjubljanaWithAPlace() {
        val (dow, min) = nowLocal()
        Places.save(listOf(Place(1, "Koper", 45.548, 13.73, minOf(min + 180, 1439), setOf(dow))))
        Stand.gpsOn(); Stand.fixInLjubljana()
    }

    private fun map(source: String = "runs") = app.map(source)
    private fun text(t: String, substring: Boolean = false) = app.onNodeWithText(t, substring)
    private fun waitText(t: String, substring: Boolean = false) = app.waitText(t, substring)
    /**
     * Band names of the runs features that belong to one track, read from each feature's
     * properties.
     */
    private fun bands(m: MapState, track: String) =
        m.features("runs").map { it["properties"]!! as kotlinx.serialization.json.JsonObject }
            .filter { it["track"]!!.jsonPrimitive.content == track }.map { it["band"]!!.jsonPrimitive.content }

    @Test fun mapLoadsAndATappedCounterShowsItsCard() {
        val m = map("counters")
        // Finds counter 105's feature by its serialized properties; clicks go through the UI
        // thread.
        val i = m.features("counters").indexOfFirst { it["properties"].toString().contains("\"id\":105") }
        app.runOnUiThread { m.click("counters", i) }
        waitText("Domžale")
        text("flow: ", substring = true).assertExists()
        text("limit: 130 km/h").assertExists()
    }

    @Test fun forecastToggleMovesARunIntoAnotherBand() {
        val m = map()
        val now = bands(m, "a1-lj-ce")
        text("in 30 min").performClick()
        // Waits until the track's bands differ from the current ones, then requires yellow only in
        // the forecast.
        app.waitFor { bands(m, "a1-lj-ce") != now }
        assertTrue("yellow" !in now && "yellow" in bands(m, "a1-lj-ce"))
    }

    @Test fun layerChipIsKeptAndItsItemsReachTheMap() {
        map()
        text("⚡ Chargers").performClick()
        // The chosen layer is stored, not only shown.
        assertTrue(MapLayer.CHARGERS in Layers.load())
        val m = map("layer-ev")
        app.runOnUiThread { m.click("layer-ev", 0) }
        waitText("2 of 4 free")
    }

    @Test fun placeSetFromPickModeIsSavedWithItsAlarm() {
        val m = map()
        text("📍 Point").performClick()
        // Position takes longitude first, so the camera centres at latitude 46.24, the value saved
        // below.
        app.runOnUiThread { m.cameraPosition = CameraPosition(Position(14.35, 46.24), 13.0) }
        text("Put the point here").performClick()
        // The first Switch in the place dialog is its alarm toggle.
        app.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))[0].performScrollTo().performClick()
        text("Save").performClick()
        app.waitForIdle()
        val p = Places.load().single()
        assertEquals(46.24, p.lat, 1e-9)
        assertTrue(p.alarm)
        app.waitFor { Alarms.load(p.id) != null }
        assertTrue(Alarms.load(p.id)!!.title.contains(p.name))
    }

    @Test fun tripPanelTellsWhenToLeave() {
        // Any of the three panel states passes, since which one shows depends on the current time.
        app.waitFor { listOf("Leave at", "TIME TO LEAVE", "You cannot make it").any {
            app.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty() } }
        waitText("via A1", substring = true)
    }

    @Test fun simulatedDriveShowsTheDrivingPanelOnTheRoute() {
        waitText("via A1", substring = true)
        text(S.sim).performClick()
        // Moves the Compose clock 5 s so that the simulated drive advances.
        app.mainClock.advanceTimeBy(5_000)
        waitText("${S.speedNow} 90")
        text("${S.arrive} ", substring = true).assertExists()
        assertTrue(map("route").features("route").isNotEmpty())
    }

    @Test fun languageSwitchChangesTheTexts() {
        map()
        text("Language: en").performClick()
        text("sl").performClick()
        waitText("Zemljevid")
        text("Ni podatkov", substring = true).assertDoesNotExist()
        L.set("en")
    }

    @Test fun failedLoadShowsRetryAndRecovers() {
        try {
            waitText("Retry")
            text("No connection to the server").assertExists()
            // The road graph's first try has failed too, so that Retry starts the next one.
            app.waitFor { !(Roads::class.java.getDeclaredField("loading").apply { isAccessible = true }.get(null) as Boolean) }
        } finally { Stand.server.down = false }
        // With the server back, Retry reloads the map and the road graph, and the Retry button
        // goes away.
        text("Retry").performClick()
        assertNotNull(map())
        text("Retry").assertDoesNotExist()
        app.waitFor { Roads.graph != null }
    }
}
