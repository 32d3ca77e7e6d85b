package si.quanovio.antiguzba

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        // Any other broadcast is ignored.
        if (i.action != Intent.ACTION_BOOT_COMPLETED &&
            i.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        // Prefs is set up first because after a boot no activity may have run yet.
        Prefs.init(ctx.applicationContext)
        // Re-register alarms after a reboot or an app update.
        Alarms.restore(ctx)
    }
}
