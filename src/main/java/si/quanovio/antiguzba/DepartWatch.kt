/*
 * Foreground service that watches location to detect when the user leaves home for a shift,
 * reports the departure and then posts progress notifications while en route. The companion
 * start() checks the offer and location permission, then sends the id and a "pressed" flag to
 * onStartCommand. onStartCommand enters the foreground, resets per-offer state when the id
 * changes, registers location updates and starts a one-minute tick. Fixes go to onFix until a
 * departure is reported; after that the tick routes to way(). The listener, the tick and posted
 * results all run on the main looper, so they share the fields without locking, and finishWatch()
 * zeroes id to stop every loop.
 */
package si.quanovio.antiguzba

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import kotlinx.coroutines.launch

/**
 * Storitev v ospredju: po lokaciji zazna odhod od doma, ga javi,
 * nato pa na poti sproti pošilja obvestila o poteku vožnje.
 */
class DepartWatch : Service() {

    /**
     * Updates are requested with the main looper, so every fix reaches onFix on the same thread as
     * the tick.
     */
    @SuppressLint("MissingPermission")
    private val listener = LocationListener { onFix(it) }
    private val handler = Handler(Looper.getMainLooper())
    private val lm by lazy { getSystemService(LocationManager::class.java) }

    /**
     * Zero means no active watch; onFix returns at once and the tick stops rescheduling.
     */
    private var id = 0L
    private var home: Location? = null
    /**
     * Holds Location.time, converted with localOf only when the departure is reported.
     */
    private var leftAt: Long? = null // kdaj SI zares šel iz hiše (150m)
    /**
     * A minute from nowLocal; it is reported as the departure only if the watch expires without a
     * detected departure.
     */
    private var pressedMin: Int? = null // kdaj je bil odhod javljen ročno
    private var onWay = false // odhod javljen → samo še spremljanje poti
    /**
     * Counts way() calls, so status is sent only on every WAY_EVERY-th call.
     */
    private var wayTicks = 0
    /**
     * Set once per id; it is the lower bound of the deadline, and a current minute more than 600
     * below it also ends the watch.
     */
    private var startMin = 0 // kdaj je bdenje začelo gledat

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Prefs.init(applicationContext)
        Voice.init(applicationContext)
        // A null intent or a missing id leaves nothing to watch, so the service stops.
        val want = intent?.getLongExtra("id", 0L) ?: 0L
        if (intent == null || want == 0L) {
            stopSelf()
            return START_NOT_STICKY
        }
        // startForeground must follow startForegroundService promptly; API 29 and later also need
        // the location service type.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTE, note(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(NOTE, note())
            }
        } catch (_: Exception) {
            // Storitve ni bilo mogoče zagnati: ročni odhod javimo brez lokacije.
            if (intent.getBooleanExtra(EXTRA_PRESSED, false)) Coord.departed(Api(), want)
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeated start for the same id keeps home, leftAt and the way state, and only
        // refreshes pressedMin. A new id resets everything.
        if (want != id) {
            id = want
            home = null
            leftAt = null
            onWay = false
            wayTicks = 0
            pressedMin = null
            startMin = nowLocal().second
        }
        val pressed = intent.getBooleanExtra(EXTRA_PRESSED, false)
        if (pressed) pressedMin = nowLocal().second
        try {
            // Each enabled provider reports every 20 s with no minimum distance. If neither is
            // enabled, no fixes arrive and only the tick's deadline check can end the watch.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { lm.isProviderEnabled(it) }
                .forEach { lm.requestLocationUpdates(it, 20_000, 0f, listener, Looper.getMainLooper()) }
        } catch (_: SecurityException) {
            finishWatch()
            return START_NOT_STICKY
        }
        // Removing first keeps repeated starts from stacking several minute loops.
        handler.removeCallbacks(tick)
        handler.post(tick)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        runCatching { lm.removeUpdates(listener) }
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    private fun onFix(l: Location) {
        if (id == 0L) return
        // Fixes with no accuracy value are accepted. Fixes less precise than 100 m are dropped.
        if (l.hasAccuracy() && l.accuracy > GOOD_ACC) return // nenatančen fiks preskočimo
        // A missing offer ends the watch.
        val o = Coord.offer(id)
        if (o == null) {
            finishWatch()
            return
        }
        if (onWay) return // odhod je že javljen: lokacija ni več potrebna
        if (o.reported) {
            // Odhod je že javljen: ustavi posodobitve lokacije.
            runCatching { lm.removeUpdates(listener) }
            onWay = true
            return
        }
        // Prvi sprejet fiks velja za dom.
        val h = home ?: run {
            home = l
            return
        }
        val dHome = h.distanceTo(l)
        // Histereza: čas odhoda se pobriše šele pod 105 m, nastavi nad LEFT_M.
        if (dHome < 105.0) {
            leftAt = null
        } else if (dHome > LEFT_M && leftAt == null) {
            leftAt = l.time
        }
        // Example: fixes at 160 m (at 07:42) and then 520 m report the departure as 07:42, not the
        // time of the 520 m fix.
        if (dHome > GONE_M) {
            // Za odhod velja trenutek, ko je bil prestopljen LEFT_M.
            val at = leftAt ?: l.time
            // Advice is shown only if departed returns one, and it has no replan buttons.
            Coord.departed(Api(), id, localOf(at).second)?.let { advise(o, it, null) }
            runCatching { lm.removeUpdates(listener) }
            onWay = true
        }
    }

    /** Vsako minuto preveri stanje obveznosti. */
    private val tick = object : Runnable {
        override fun run() {
            check()
            // The tick reschedules itself every 60 s. Once finishWatch zeroes id, the current run
            // is the last.
            if (id != 0L) handler.postDelayed(this, 60_000)
        }
    }

    private fun check() {
        val o = Coord.offer(id)
        if (o == null) {
            finishWatch()
            return
        }
        // A departure reported elsewhere (o.reported) also switches to route tracking.
        if (onWay || o.reported) {
            way(o)
            return
        }
        val now = nowLocal().second
        val planned = o.agreed ?: o.depart
        // Late advice is sent once per offer, because advised marks it, and only while the user is
        // still within 150 m. A "replan" kind passes its minute on so the notification gets
        // buttons.
        if (!o.advised && leftAt == null) {
            Coord.lateAdvice(o, now)?.let {
                Coord.advised(id)
                advise(o, it, if (it.kind == "replan") it.minute else null)
            }
        }
        // Bdenje poteče MAX_MIN minut po dogovorjenem odhodu.
        val deadline = maxOf(planned, startMin) + MAX_MIN
        if (now > deadline || now < startMin - 600) {
            pressedMin?.let { Coord.departed(Api(), id, it) }
            finishWatch()
        }
    }

    /** Na poti: vsak WAY_EVERY-ti tik pošlje stanje vožnje. */
    private fun way(o: Coord.Offer) {
        val now = nowLocal().second
        val v = Coord.etaLeft(o, now)
        // With no dep, now minus now is 0, so only a null ETA ends the watch.
        val lingering = v == null || now - (o.dep ?: now) > MAX_MIN
        if (lingering) {
            finishWatch()
            return
        }
        // Post-increment sends on calls 0, 3, 6 and so on: once immediately, then every third
        // minute.
        if (wayTicks++ % WAY_EVERY != 0) return
        // The id is captured so that a result arriving after the watch ended or switched offers is
        // dropped.
        val id = this.id
        Coord.scope.launch {
            val (offer, state) = Coord.enRoute(Api(), id, now) ?: return@launch
            handler.post {
                if (this@DepartWatch.id != id) return@post
                show(Coord.wayText(offer, state), CS.wayTitle, null)
            }
        }
    }

    /** Pokaže nasvet kot obvestilo (po potrebi z gumboma za nov čas). */
    private fun advise(o: Coord.Offer, a: Coord.Advice, replanTo: Int?) {
        // "steady" and "slow" advice uses the route title; every other kind uses the late title.
        show(
            Coord.adviceText(o, a),
            if (a.kind in setOf("steady", "slow")) CS.wayTitle else CS.lateTitle,
            replanTo,
        )
    }

    fun show(text: String, title: String, replanTo: Int?) {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created on first use and named after the route title without its car
        // prefix.
        if (nm.getNotificationChannel(CHANNEL_ADVICE) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ADVICE, CS.wayTitle.removePrefix("🚗 "),
                    NotificationManager.IMPORTANCE_HIGH,
                ),
            )
        }
        // The notification dismisses itself when tapped, or after 90 minutes.
        val b = Notification.Builder(this, CHANNEL_ADVICE)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setCategory(Notification.CATEGORY_NAVIGATION)
            .setAutoCancel(true)
            .setTimeoutAfter(90 * 60_000L)
        if (replanTo != null) {
            // The offsets 99, 98 and 97 keep the three pending intents of one offer distinct.
            // FLAG_UPDATE_CURRENT refreshes their extras on later advice.
            val at = PendingIntent.getBroadcast(
                this, id.toInt() * 4 + 99,
                Intent(this, AlarmReceiver::class.java).setAction(Alarms.ACTION_LATE)
                    .putExtra(Alarms.EXTRA_ID, id).putExtra(Alarms.EXTRA_MIN, replanTo),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // The first button confirms the proposed minute, shown as hours and minutes, via
            // ACTION_LATE. The second sends ACTION_DISMISS.
            b.addAction(Notification.Action.Builder(null, f(CS.okAt, hm(replanTo)), at).build())
            b.addAction(
                Notification.Action.Builder(
                    null,
                    CS.goNowBtn,
                    PendingIntent.getBroadcast(
                        this, id.toInt() * 4 + 98,
                        Intent(this, AlarmReceiver::class.java).setAction(Alarms.ACTION_DISMISS)
                            .putExtra(Alarms.EXTRA_ID, id),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                ).build(),
            )
        }
        // Pri glasovnem alarmu se odpre celozaslonski alarm.
        if (replanTo != null && Alarms.load(id)?.voice == true) {
            // The full-screen alarm is used only for replan advice when the stored alarm has voice
            // enabled.
            val full = PendingIntent.getActivity(
                this, id.toInt() * 4 + 97,
                Intent(this, AlarmActivity::class.java).putExtra(Alarms.EXTRA_ID, id).putExtra(Alarms.EXTRA_MIN, replanTo),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            b.setFullScreenIntent(full, true).setContentIntent(full)
        }
        // Each offer has one advice notification id, so newer advice replaces older advice.
        nm.notify(id.toInt() + ADVICE, b.build())
        // Speech failures are ignored so the notification still stands.
        runCatching { Voice.say(text) }
    }

    private fun finishWatch() {
        // id is zeroed first, so pending ticks and coroutine results see the watch as ended.
        id = 0
        runCatching { lm.removeUpdates(listener) }
        handler.removeCallbacks(tick)
        // Also removes the ongoing watch notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * This is the low-importance, ongoing notification required while the service runs in the
     * foreground.
     */
    private fun note(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, CS.watch, NotificationManager.IMPORTANCE_LOW),
            )
        }
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(CS.watch)
            .setContentText(CS.watchText)
            .setOngoing(true)
            .build()
    }

    companion object {
        /**
         * ADVICE is public and is added to the offer id to form the advice notification id. NOTE
         * is the fixed id of the foreground notification.
         */
        const val ADVICE = 7200
        private const val NOTE = 7100
        private const val CHANNEL = "agz_watch_v1"
        private const val CHANNEL_ADVICE = "agz_advice_v1"
        private const val EXTRA_PRESSED = "pressed"
        /**
         * Distances and accuracy are in metres; MAX_MIN is in minutes.
         */
        private const val GONE_M = 500.0
        private const val GOOD_ACC = 100f
        private const val LEFT_M = 150.0
        private const val MAX_MIN = 75
        private const val WAY_EVERY = 3

        /** Zažene bdenje za izmeno z nejavljenim odhodom, če je lokacija dovoljena. */
        fun start(ctx: Context, id: Long, pressed: Boolean): Boolean {
            // The watch starts only for a shift offer that has a pass and no reported departure,
            // and only with fine or coarse location permission. It returns whether
            // startForegroundService threw nothing.
            val o = Coord.offer(id) ?: return false
            if (!o.shift || o.reported || o.pass == null) return false
            if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
            return runCatching {
                ctx.startForegroundService(
                    Intent(ctx, DepartWatch::class.java)
                        .putExtra("id", id)
                        .putExtra(EXTRA_PRESSED, pressed),
                )
            }.isSuccess
        }
    }
}
