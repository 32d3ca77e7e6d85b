/*
 * Shared test scaffolding: a lazily started local traffic server and the agz_server preference
 * that aims the app at it. Robolectric shadows grant location access and feed GPS fixes, a JUnit
 * rule runs setup before an inner rule, and the Compose waits keep the main looper moving. Any
 * test that touches Prefs needs use() or Prefs.init first.
 */
package si.quanovio.antiguzba

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import trafficstub.TrafficServer

/** The traffic-server stand-in, started once per test sandbox, and the setting that points the app at it. */
object Stand {
    /**
     * Port 0 lets the system pick a free port, and base reports the one bound. The server is
     * created on first access and reused after that.
     */
    val server by lazy { TrafficServer.start(0) }

    fun use() {
        // Prefs must be initialised before the first set.
        Prefs.init(RuntimeEnvironment.getApplication())
        Prefs.set("agz_server", server.base)
    }

    /** Drops the road graph that the sandbox keeps from earlier tests. */
    @Suppress("UNCHECKED_CAST")
    fun noRoadGraph() {
        (Roads::class.java.getDeclaredField("graph\$delegate").apply { isAccessible = true }
            .get(null) as androidx.compose.runtime.MutableState<RoadGraph?>).value = null
    }

    /** Location allowed and GPS on, so that the app listens for fixes. */
    fun gpsOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** A GPS fix in Ljubljana. */
    fun fixInLjubljana() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 46.0405; longitude = 14.4705; accuracy = 5f; time = System.currentTimeMillis() })
}

/** A rule that runs [f] inside the test's sandbox before the rules it wraps (the activity's). */
class Before(private val f: (org.junit.runner.Description) -> Unit) : org.junit.rules.TestRule {
    /**
     * f runs with the test's Description before the inner statement; if f throws, the inner
     * statement, and with it the activity launch, never runs.
     */
    override fun apply(s: org.junit.runners.model.Statement, d: org.junit.runner.Description) =
        object : org.junit.runners.model.Statement() { override fun evaluate() { f(d); s.evaluate() } }
}

/** Waits (up to 20 s) until [ok]; Robolectric's clock is moved on meanwhile, as time passes on a phone. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitFor(ok: () -> Boolean) = try {
    // Each poll idles the main looper for 100 ms of Robolectric time before testing ok, so posted
    // delays move on while waiting. On a timeout or any other failure, the semantics tree is
    // printed before the error is rethrown.
    waitUntil(20_000) { org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); ok() }
} catch (e: Throwable) { println(onRoot().printToString(30)); throw e }

/** Waits until a node shows [t]. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitText(t: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(t, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until the map on screen has features in [source]. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.map(source: String = "runs"): org.maplibre.compose.map.MapState {
    // The stub map's SideEffect sets MapState.shown after each composition, so this waits both for
    // a map on screen and for data in its source.
    waitFor { org.maplibre.compose.map.MapState.shown?.features(source)?.isNotEmpty() == true }
    return org.maplibre.compose.map.MapState.shown!!
}
