/*
 * Dispatches alarm broadcasts by action to Alarms, Coord or the notification manager for the alarm
 * id in the intent. The check action runs on Coord's scope while goAsync keeps the broadcast
 * alive.
 */
package si.quanovio.antiguzba

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        Prefs.init(ctx.applicationContext)
        // A missing extra reads as 0, so intents without a real id are dropped.
        val id = i.getLongExtra(Alarms.EXTRA_ID, 0).takeIf { it != 0L } ?: return
        when (i.action) {
            Alarms.ACTION_FIRE -> Alarms.fire(ctx, id)
            Alarms.ACTION_SNOOZE -> Alarms.snooze(ctx, id)
            Alarms.ACTION_STOP -> { Coord.departed(Api(), id); Alarms.stop(ctx, id) }
            // A missing or negative minute count skips the replan.
            Alarms.ACTION_LATE -> i.getIntExtra(Alarms.EXTRA_MIN, -1)
                .takeIf { it >= 0 }
                ?.let { Alarms.replan(ctx, id, it) }
            // The advice notification's id is the alarm id cut to Int plus DepartWatch.ADVICE.
            Alarms.ACTION_DISMISS -> ctx.getSystemService(NotificationManager::class.java)
                .cancel(id.toInt() + DepartWatch.ADVICE)
            Alarms.ACTION_CHECK -> {
                val pending = goAsync()
                // preverjanje v ozadju z omejitvijo 9 s; goAsync se zaključi v vsakem primeru
                Coord.scope.launch {
                    try {
                        // runCatching keeps a failing check from escaping the coroutine.
                        withTimeoutOrNull(9000) { runCatching { Alarms.check(ctx, id) } }
                    } finally { pending.finish() }
                }
            }
        }
    }
}
