package si.quanovio.antiguzba

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Firebase se nastavi iz metapodatkov aplikacije. Če ključev ni,
 * se tiho ne zgodi nič (aplikacija deluje naprej).
 */
object Fcm {

    /** Kliči ob zagonu: inicializira Firebase in žeton preda v Coord. */
    fun init(ctx: Context) {
        // Any failure is swallowed, and each return leaves init without requesting a token.
        runCatching {
            val md = ctx.packageManager
                .getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
                .metaData ?: return
            val appId = md.metaString("appId") ?: return
            val apiKey = md.metaString("apiKey") ?: return
            val projectId = md.metaString("projectId") ?: return
            // Initialization runs only when no Firebase app exists yet, so repeated calls reuse
            // it.
            if (FirebaseApp.getApps(ctx).isEmpty()) {
                val opts = FirebaseOptions.Builder()
                    .setApplicationId(appId).setApiKey(apiKey).setProjectId(projectId)
                // The sender id is optional. The other three keys are required.
                md.metaString("senderId")?.let { opts.setGcmSenderId(it) }
                FirebaseApp.initializeApp(ctx, opts.build())
            }
            // The token is requested on every call, and blank tokens are ignored.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { t ->
                if (!t.isNullOrBlank()) Coord.setToken(t)
            }
        }
    }

    /** Vrednost metapodatka "agz.fcm.<k>"; prazna velja kot manjkajoča. */
    private fun Bundle.metaString(k: String): String? =
        getString("agz.fcm.$k")?.ifBlank { null }
}
