package si.quanovio.antiguzba

import org.robolectric.RuntimeEnvironment
import trafficstub.TrafficServer

/** The traffic-server stand-in, started once per test sandbox, and the setting that points the app at it. */
object Stand {
    val server by lazy { TrafficServer.start(0) }

    fun use() {
        Prefs.init(RuntimeEnvironment.getApplication())
        Prefs.set("agz_server", server.base)
    }
}
