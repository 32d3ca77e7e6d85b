/*
 * Bridges the shared core to Android. attach registers the activity's three permission launchers,
 * publishes this object as Phone.port, and installs speech, road storage and Fcm against the
 * application context. Alarm arming, cancelling, choosing and replanning are forwarded to Alarms
 * with that context. systemAlarm and addToCalendar build intents for the clock and calendar apps
 * and launch them through start. calendarEvents either reads at once, reports null, or parks its
 * callback in calWaiting until the grant result arrives. attach must run first, because app is
 * lateinit and most members read it.
 */
package si.quanovio.antiguzba

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.AlarmClock
import android.provider.CalendarContract

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Android implementation of PhonePort: permission requests, scheduled alarms,
 * the SET_ALARM and calendar insert intents, and calendar reads.
 */
object PhoneAndroid : PhonePort {
    private var activity: ComponentActivity? = null
    private lateinit var app: Context
    private var notifPerm: ActivityResultLauncher<Array<String>>? = null
    private var micPerm: ActivityResultLauncher<String>? = null
    private var calPerm: ActivityResultLauncher<String>? = null
    /**
     * Only one caller can wait for the calendar grant at a time; a second request before the
     * result arrives replaces the first callback.
     */
    private var calWaiting: ((List<CalEvent>?) -> Unit)? = null

    /**
     * registerForActivityResult calls are made here, so this must run while the activity is being
     * created, before the launchers are used.
     */
    fun attach(a: ComponentActivity) {
        app = a.applicationContext
        activity = a
        // Notification grant (Android 13+); the result is ignored.
        notifPerm = a.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
        // Mic grant for the voice menu; the result is ignored.
        micPerm = a.registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
        // Calendar grant. The pending read runs in the grant callback.
        calPerm = a.registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
            val cb = calWaiting; calWaiting = null
            // The slot is cleared before invoking, so a callback that asks again can park a fresh
            // one. A denied grant yields null rather than an empty list.
            cb?.invoke(if (ok) readEvents() else null)
        }
        Phone.port = this
        VoicePrompt.speech = SpeechAndroid(app)
        Roads.store = AndroidBlobStore(app)
        Fcm.init(app)
    }

    override fun prepareAlarms() {
        // POST_NOTIFICATIONS exists only from API 33; on older versions nothing is requested.
        if (Build.VERSION.SDK_INT >= 33 &&
            app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            notifPerm?.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
        }
    }

    override val voiceMenu: Boolean get() = true

    override fun prepareVoice() {
        if (app.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            micPerm?.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    override fun choose(id: Long, ans: String) = Alarms.choose(app, id, ans)
    override fun replan(id: Long, minute: Int) = Alarms.replan(app, id, minute)

    override fun scheduleAlarm(a: AlarmSpec) = Alarms.arm(app, a)
    override fun cancelAlarm(id: Long) = Alarms.cancel(app, id)

    /** SET_ALARM: one repeating system alarm. Returns false if the intent could not be started. */
    override fun systemAlarm(hour: Int, minute: Int, days: Set<Int>, label: String): Boolean {
        val i = Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, hour)
            .putExtra(AlarmClock.EXTRA_MINUTES, minute)
            .putExtra(AlarmClock.EXTRA_MESSAGE, label)
            .putExtra(AlarmClock.EXTRA_VIBRATE, true)
        if (days.isNotEmpty()) {
            // Our core's 1=Mon..7=Sun ordinal → Java Calendar (Sun=1..Sat=7).
            val calDays = days.sorted().map { it % 7 + 1 }
            // Example: days {7,1} sort to [1,7] and become [2,1], so Monday maps to 2 and Sunday
            // to 1.
            i.putExtra(AlarmClock.EXTRA_DAYS, ArrayList(calDays))
        }
        return start(i)
    }

    /** CalendarContract.Events.CONTENT_URI insert intent — no READ_CALENDAR needed
     *  (the calendar app shows a confirm sheet). RRULE repeats. */
    override fun addToCalendar(title: String, beginMs: Long, endMs: Long, days: Set<Int>, note: String): Boolean {
        val i = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginMs)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMs)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.Events.DESCRIPTION, note)
        if (days.isNotEmpty()) {
            val tab = listOf("MO","TU","WE","TH","FR","SA","SU")
            // Example: days {5,1} give "FREQ=WEEKLY;BYDAY=MO,FR"; indexes are the core's
            // 1=Mon..7=Sun minus one.
            i.putExtra("rrule", "FREQ=WEEKLY;BYDAY=" + days.sorted().joinToString(",") { tab[it - 1] })
        }
        return start(i)
    }

    override fun calendarEvents(onResult: (List<CalEvent>?) -> Unit) {
        when {
            app.checkSelfPermission(Manifest.permission.READ_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED -> onResult(readEvents())
            // The launcher is null only when attach has not registered it.
            calPerm == null -> onResult(null)           // no launcher: cannot ask
            else -> { calWaiting = onResult; calPerm!!.launch(Manifest.permission.READ_CALENDAR) }
        }
    }

    /** The next two weeks of calendar events, at most 60. Instances (not Events) so
     *  recurring ones expand; any failure yields an empty list. */
    private fun readEvents(): List<CalEvent> = runCatching {
        val now = System.currentTimeMillis()
        // The Instances URI takes its begin and end millis as path segments; 14 days is
        // 1,209,600,000 ms.
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .also { ContentUris.appendId(it, now); ContentUris.appendId(it, now + 14L * 86_400_000L) }
            .build()
        val out = mutableListOf<CalEvent>()
        app.contentResolver.query(
            uri,
            arrayOf(CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.ALL_DAY),
            null, null, "${CalendarContract.Instances.BEGIN} ASC",
        )?.use { c ->
            while (c.moveToNext() && out.size < 60) {
                // Index 3 is ALL_DAY by the projection order above; indexes 0–2 are title, begin
                // and location.
                if (c.getInt(3) == 1) continue                // skip all-day events
                val begin = c.getLong(1)
                // Instances already begun are dropped. A blank title becomes "—" and a blank
                // location becomes null. The 60 cap counts only kept events.
                if (begin > now) out += CalEvent(c.getString(0)?.trim().orEmpty().ifEmpty { "—" },
                    begin, c.getString(2)?.trim()?.takeIf { it.isNotEmpty() })
            }
        }
        out
    }.getOrDefault(emptyList())

    private fun start(i: Intent): Boolean = try {
        val a = activity
        // Without an activity the intent starts from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (a != null) a.startActivity(i) else app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Any exception, such as no app handling the intent, makes the result false instead of
        // propagating.
        true
    } catch (_: Exception) { false }
}
