/*
 * Reacts to Firebase push events. A new token goes to Coord. A "reoffer" data message with a
 * numeric plan and today's day runs Alarms.reoffer, and the handler waits at most 15 seconds for
 * it.
 */
package si.quanovio.antiguzba

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Prefs.init(applicationContext)
        Coord.setToken(token)
    }

    override fun onMessageReceived(m: RemoteMessage) {
        Prefs.init(applicationContext)
        if (m.data["type"] != "reoffer") return
        val plan = m.data["plan"]?.toLongOrNull() ?: return
        if (m.data["day"] != todayLocal().toString()) return // not for today -> ignore
        runBlocking {
            withTimeoutOrNull(15_000) {
                // Exceptions from reoffer are caught and discarded.
                runCatching { Alarms.reoffer(applicationContext, plan) }
            }
        }
    }
}
