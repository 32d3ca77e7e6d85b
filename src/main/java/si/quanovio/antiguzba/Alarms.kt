package si.quanovio.antiguzba

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import kotlin.math.abs
import kotlin.math.max
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Wake-up alarms.
 *
 * Each alarm is persisted in [Prefs], scheduled with AlarmManager (setAlarmClock
 * where exact alarms are allowed), delivered to [AlarmReceiver] and shown as a
 * full-screen notification with snooze and stop actions. [restore] re-arms
 * everything after a reboot.
 *
 * A "coord" alarm carries a planned departure [Entry.leave]. Before it rings,
 * a silent check asks [Coord] for a better departure; if one is offered and
 * not yet answered, the alarm is moved and turned into an offer, which the
 * driver answers through [choose] or [replan].
 */
object Alarms {

    private const val CHANNEL = "agz_alarm_v1"
    private const val IDS = "agz_alarm_ids"          // ids of all stored alarms
    private fun key(id: Long) = "agz_alarm_$id"      // Entry fields

    const val ACTION_FIRE = "si.quanovio.antiguzba.ALARM_FIRE"
    const val ACTION_SNOOZE = "si.quanovio.antiguzba.ALARM_SNOOZE"
    const val ACTION_STOP = "si.quanovio.antiguzba.ALARM_STOP"
    const val ACTION_CHECK = "si.quanovio.antiguzba.ALARM_CHECK"
    const val ACTION_DISMISS = "si.quanovio.antiguzba.ADVICE_DISMISS"
    const val ACTION_LATE = "si.quanovio.antiguzba.ALARM_LATE"
    const val EXTRA_ID = "id"
    const val EXTRA_MIN = "min"

    /**
     * @param at       next ring, epoch ms
     * @param until    no ring after this, epoch ms
     * @param snooze   minutes between re-rings (0 = single fire)
     * @param title    notification title
     * @param text     notification text
     * @param leave    planned departure, epoch ms; 0 = plain alarm without a check
     * @param lead     minutes the ring precedes [leave]
     * @param early    extra minutes the silent check is moved ahead
     * @param coord    run the coordination check before ringing
     * @param offer    the alarm currently carries a departure offer
     * @param late     passed on to [Coord.check]
     */
    data class Entry(
        val id: Long, val at: Long, val until: Long, val snooze: Int,
        val title: String, val text: String, val state: String,
        val leave: Long = 0, val lead: Int = 0, val early: Int = 0, val coord: Boolean = false,
        val offer: Boolean = false, val late: Int = 0, val voice: Boolean = false,
    )

    /** Field by field; the optional fields fall back to their defaults when
     *  missing, while a missing required field makes the whole entry null. */
    fun load(id: Long): Entry? {
        val raw = Prefs.get(key(id)) ?: return null
        return try {
            val o = Json.parseToJsonElement(raw).jsonObject
            // A missing key throws here, as does a bad number in the required fields. The catch
            // below turns either into null.
            fun str(k: String): String = o[k]!!.jsonPrimitive.content
            fun opt(k: String): String? = o[k]?.jsonPrimitive?.content
            Entry(
                id = id,
                at = str("at").toLong(), until = str("until").toLong(), snooze = str("snooze").toInt(),
                title = str("title"), text = str("text"), state = str("state"),
                leave = opt("leave")?.toLongOrNull() ?: 0L,
                lead = opt("lead")?.toIntOrNull() ?: 0,
                early = opt("early")?.toIntOrNull() ?: 0,
                coord = opt("coord") == "true",
                offer = opt("offer") == "true",
                late = opt("late")?.toIntOrNull() ?: 0,
                voice = opt("voice") == "true",
            )
        } catch (_: Throwable) { null }
    }

    private fun store(e: Entry) {
        Prefs.set(key(e.id), buildJsonObject {
            put("at", e.at.toString()); put("until", e.until.toString())
            put("snooze", e.snooze.toString())
            put("title", e.title); put("text", e.text)
            put("state", e.state)
            put("leave", e.leave.toString())
            put("lead", e.lead.toString())
            put("early", e.early.toString())
            put("coord", e.coord.toString())
            put("offer", e.offer.toString())
            put("late", e.late.toString())
            put("voice", e.voice.toString())
        }.toString())
        // The id set makes re-storing the same alarm leave the index unchanged.
        Prefs.set(IDS, (ids() + e.id).joinToString(","))
    }

    /**
     * Empty or malformed parts are dropped, so an empty stored string yields an empty set.
     */
    private fun ids(): Set<Long> =
        Prefs.get(IDS)?.split(",")?.mapNotNull { it.toLongOrNull() }?.toSet() ?: emptySet()

    /**
     * Arm a wake-up. Idempotent. If the same alarm is already offering a
     * departure, re-arming leaves it as it is.
     */
    fun arm(ctx: Context, a: AlarmSpec) {
        val now = System.currentTimeMillis()
        if (a.untilMs <= now) return                      // wake already irrelevant
        // Keeps the trigger at least 2 s in the future.
        val at = max(a.atMs, now + 2_000)
        val prev = load(a.id)
        // A different wake ([untilMs] moved) must not inherit the previous
        // state: clear its notification and arm it fresh below.
        if (prev != null && prev.until != a.untilMs) {
            // The alarm PendingIntent is not cancelled here; `set` below replaces it, since it is
            // built from the same id and action.
            note(ctx).cancel(a.id.toInt())
        } else if (prev != null) {
            // same wake being updated
            if (prev.state != "armed" || prev.at <= now) return // done / ringing — don't clobber
            if (prev.offer) return                      // an offer is pending; leave it untouched
            // Only a real change (ring moved by 30 s or more, new title, text or
            // snooze) reschedules the ring; otherwise just the departure terms
            // are stored.
            val next = prev.copy(
                leave = a.leaveMs, lead = a.leadMin, early = a.earlyMax,
                coord = a.coord, late = a.lateMax, voice = a.voice)
            // Drifts under 30 s are ignored, so repeated arming with recomputed times does not
            // reschedule the ring each time.
            if (abs(prev.at - at) >= 30_000 || prev.title != a.title ||
                prev.text != a.text || prev.snooze != a.snoozeMin) {
                val updated = next.copy(
                    at = at, snooze = a.snoozeMin,
                    title = a.title, text = a.text)
                store(updated); set(ctx, updated); armCheck(ctx, updated)
                return
            }
            // Data-class equality, so an unchanged alarm is not written again.
            if (next != prev) store(next)
            armCheck(ctx, next)
            return                // left unchanged except its schedule terms
        }
        val e = Entry(a.id, at, a.untilMs, a.snoozeMin, a.title, a.text, "armed",
            leave = a.leaveMs, lead = a.leadMin, early = a.earlyMax, coord = a.coord,
            late = a.lateMax, voice = a.voice)
        store(e); set(ctx, e)
        armCheck(ctx, e)
    }

    /**
     * Schedule the silent check [Entry.lead] + [Entry.early] + 25 minutes
     * before the departure. If that is too late, the scheduled ring remains.
     */
    private fun armCheck(ctx: Context, e: Entry) {
        // A pending offer already has its ring placed, so no check is scheduled.
        if (!e.coord || e.leave <= 0 || Coord.offer(e.id) != null) return // no departure / offer pending
        // Example: lead 40, early 10 puts the check 40 + 10 + 25 = 75 min before departure, so
        // 06:15 for a 07:30 leave. A check time already past is clamped to 3 s from now below.
        val checkAt = e.leave - (e.lead + e.early + Coord.CHECK_BEFORE_MIN) * 60_000L
        val now = System.currentTimeMillis()
        // Compared against the ring time (leave − lead), not checkAt, so a late check still runs
        // while the ring is ahead.
        if (e.leave - e.lead * 60_000L <= now) return // ring time already passed
        val am = am(ctx)
        val pi = action(ctx, ACTION_CHECK, e.id)
        try {
            // The silent check does not need an exact slot.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, max(checkAt, now + 3000), pi)
            } else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, max(checkAt, now + 3000), pi)
        } catch (_: SecurityException) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, max(checkAt, now + 3000), pi)
        }
    }

    /**
     * Runs at the scheduled check time. If [Coord] suggests a shifted departure
     * that is not yet answered, an armed alarm's ring is moved and it becomes an offer.
     */
    suspend fun check(ctx: Context, id: Long) {
        val e = load(id) ?: return
        if (!e.coord || e.state != "armed") return
        val planMin = localOf(e.leave).second
        val o = Coord.check(Api(), id, planMin, e.late) ?: return
        if (!o.shift || o.answer != null) return            // nothing to offer — the ring stays
        val depart = o.earlier ?: o.depart

        // Ring time follows the offered shift, minus the lead. Example: leave 07:30, o.depart 450,
        // earlier 440, lead 45 gives 07:30 − 10 min − 45 min = 06:35.
        val at = e.leave + (depart - o.depart) * 60_000L - e.lead * 60_000L
        // Re-read: the driver may have acted while the check was running.
        val fresh = load(id) ?: return
        if (fresh.state != "armed") return
        val moved = fresh.copy(
            at = max(at, System.currentTimeMillis() + 2_000),
            title = fresh.title.replace("⏰", "🚗"),
            text = f(CS.offerText, hm(o.depart), o.label),
            offer = true,
        )
        store(moved); set(ctx, moved)
    }

    /**
     * Refresh the offer from [Coord] and arm the alarm as an offer again;
     * an alarm that is no longer armed rings right away.
     */
    suspend fun reoffer(ctx: Context, id: Long) {
        val e = load(id) ?: return
        if (!e.coord || e.leave <= 0) return
        val planMin = localOf(e.leave).second
        val o = Coord.refresh(Api(), id, planMin) ?: return
        val depart = o.earlier ?: o.depart
        val now = System.currentTimeMillis()
        // Re-read: the driver may have acted while the refresh was running.
        val fresh = load(id) ?: return
        // Only an armed alarm follows the new departure. A rung, snoozed or done one rings again
        // at once.
        val ringAt = if (fresh.state == "armed") fresh.leave + (depart - o.depart) * 60_000L - fresh.lead * 60_000L
                     else now
        val moved = fresh.copy(
            at = max(ringAt, now + 2_000),
            title = fresh.title.replace("⏰", "🚗"),
            text = f(CS.offerText, hm(o.depart), o.label),
            state = "armed", offer = true,
        )
        store(moved); set(ctx, moved)
    }

    /**
     * The driver answered an offer: move the ring to the chosen departure,
     * or finish the alarm when there is none.
     */
    fun choose(ctx: Context, id: Long, ans: String) {
        val e = load(id) ?: return
        val o = Coord.offer(id) ?: return
        Coord.answer(Api(), id, ans)
        note(ctx).cancel(id.toInt())
        // The offer ring is cancelled first, so the answer replaces it rather than adding a second
        // ring.
        am(ctx).cancel(fireIntent(ctx, id))               // supersede, don't double-ring

        val dep = when (ans) {
            "earlier" -> o.earlier; "later" -> o.later; "usual" -> o.depart
            else -> null
        } ?: run {
            store(e.copy(state = "done"))
            return
        }
        val firm = e.leave + (dep - o.depart) * 60_000L
        val at = firm - e.lead * 60_000L
        val now = System.currentTimeMillis()
        // Less than a minute left: the new departure is kept, but no ring is set.
        if (at <= now + 60_000) {
            // Too close to ring again: keep the new departure and finish.
            store(e.copy(state = "done", leave = firm))
            return
        }
        val fresh = e.copy(at = at,
            title = f(CS.leaveAt, hm(dep), e.title.substringAfter("→ ")),
            text = CS.thanks, state = "armed", leave = firm, offer = true)
        store(fresh)
        set(ctx, fresh)
    }

    /**
     * The driver reported a new departure [minute]; move the departure and the
     * ring accordingly.
     */
    fun replan(ctx: Context, id: Long, minute: Int) {
        val e = load(id) ?: return
        val o = Coord.offer(id) ?: return
        Coord.late(Api(), id, minute)
        note(ctx).cancel(id.toInt() + DepartWatch.ADVICE)
        // The shift is measured from the agreed departure if there is one, else the offered one.
        // Example: minute 460 against agreed 450 moves leave 10 min later. The ring then goes lead
        // minutes before that, but never sooner than 60 s from now.
        val firm = e.leave + (minute - (o.agreed ?: o.depart)) * 60_000L
        val at = max(firm - e.lead * 60_000L, System.currentTimeMillis() + 60_000)
        val fresh = e.copy(at = at,
            title = f(CS.leaveAt, hm(minute), e.title.substringAfter("→ ")),
            text = CS.thanks, state = "armed", leave = firm, offer = true)
        store(fresh)
        set(ctx, fresh)
    }

    /** Remove the notification only; the stored alarm stays. */
    fun silence(ctx: Context, id: Long) = note(ctx).cancel(id.toInt())

    fun cancel(ctx: Context, id: Long) {
        if (load(id) == null) return
        am(ctx).cancel(fireIntent(ctx, id))
        note(ctx).cancel(id.toInt())
        Prefs.set(key(id), null)
        Prefs.set(IDS, (ids() - id).joinToString(","))
    }

    /**
     * Re-arm all stored alarms and their silent checks, e.g. after a reboot,
     * since AlarmManager forgets them. Past-due rings are moved 5 s out.
     */
    fun restore(ctx: Context) {
        val now = System.currentTimeMillis()
        for (id in ids()) {
            val e = load(id) ?: continue
            if (e.state == "done") continue
            // Snoozed alarms get 30 min of grace past `until`.
            val end = e.until + if (e.state == "snoozed") 30 * 60_000L else 0L
            if (end <= now) continue
            set(ctx, if (e.at <= now) e.copy(at = now + 5_000).also { store(it) } else e)
            armCheck(ctx, e)
        }
    }

    private fun set(ctx: Context, e: Entry) {
        val am = am(ctx)
        val pi = fireIntent(ctx, e.id)
        // Tapping the status-bar alarm icon opens the alarm screen.
        val show = PendingIntent.getActivity(ctx, e.id.toInt(),
            Intent(ctx, AlarmActivity::class.java).putExtra(EXTRA_ID, e.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        try {
            // From API 31 setAlarmClock needs the exact-alarm permission. Without it, or if it is
            // revoked and the call throws, the ring falls back to an inexact alarm.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                // No exact-alarm permission: ring near enough rather than never.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, pi)
            } else am.setAlarmClock(AlarmManager.AlarmClockInfo(e.at, show), pi)
        } catch (_: SecurityException) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, pi)
        }
    }

    fun fire(ctx: Context, id: Long) {
        val e = load(id) ?: return
        val now = System.currentTimeMillis()
        val deadline = e.until + if (e.state == "snoozed") 30 * 60_000L else 0L
        if (e.state == "done" || now > deadline) {
            // Done or past its deadline: finish and clear the notification.
            store(e.copy(state = "done"))
            note(ctx).cancel(id.toInt())
            return
        }
        ring(ctx, e)
        val repeat = now + e.snooze * 60_000L
        // The repeat is bounded by `until` without the snooze grace. Snooze 0 always finishes
        // after one ring.
        if (e.snooze > 0 && repeat < e.until) {
            // Ring again after the snooze interval while still before `until`.
            val next = e.copy(at = repeat, state = "rung"); store(next); set(ctx, next)
        } else store(e.copy(state = "done"))
    }

    fun snooze(ctx: Context, id: Long) {
        val e = load(id) ?: return
        note(ctx).cancel(id.toInt())
        // Same 10 min fallback as the snooze button label in `ring`.
        val next = System.currentTimeMillis() + (if (e.snooze > 0) e.snooze else 10) * 60_000L
        val fresh = e.copy(at = next, state = "snoozed"); store(fresh); set(ctx, fresh)
    }

    fun stop(ctx: Context, id: Long) {
        val e = load(id) ?: return
        am(ctx).cancel(fireIntent(ctx, id))
        note(ctx).cancel(id.toInt())
        store(e.copy(state = "done"))
    }

    private fun ring(ctx: Context, e: Entry) {
        val nm = note(ctx)
        // Sound and vibration of an existing channel cannot be changed by the app, so new settings
        // need a new CHANNEL id.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            val ch = NotificationChannel(CHANNEL,
                S.alarm.removePrefix("⏰ "), NotificationManager.IMPORTANCE_HIGH)
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            ch.setSound(uri, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            ch.enableVibration(true)
            ch.vibrationPattern = longArrayOf(0, 800, 600, 800, 600)
            ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            nm.createNotificationChannel(ch)
        }
        val open = PendingIntent.getActivity(ctx, e.id.toInt(),
            Intent(ctx, AlarmActivity::class.java).putExtra(EXTRA_ID, e.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val snoozeMin = if (e.snooze > 0) e.snooze else 10
        val n = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(e.title)
            .setContentText(e.text)
            .setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setTimeoutAfter(60_000)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .addAction(Notification.Action.Builder(null, f(S.snoozeBtn, snoozeMin),
                action(ctx, ACTION_SNOOZE, e.id)).build())
            .addAction(Notification.Action.Builder(null, S.stopBtn,
                action(ctx, ACTION_STOP, e.id)).build())
            .build()
        // FLAG_INSISTENT: the sound loops until the notification goes away.
        n.flags = n.flags or Notification.FLAG_INSISTENT
        // Notification id is the alarm id truncated to Int, the same value every cancel uses.
        nm.notify(e.id.toInt(), n)
    }

    /**
     * The request code mixes the alarm id with the action's length, and the intent carries the
     * action and id. Building it again with the same action and id yields the same PendingIntent,
     * which is how `cancel` and re-scheduling reach an alarm set earlier. FLAG_UPDATE_CURRENT only
     * refreshes the extras.
     */
    fun action(ctx: Context, act: String, id: Long): PendingIntent =
        PendingIntent.getBroadcast(ctx, id.toInt() * 4 + act.length,
            Intent(ctx, AlarmReceiver::class.java).setAction(act).putExtra(EXTRA_ID, id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private fun fireIntent(ctx: Context, id: Long) = action(ctx, ACTION_FIRE, id)
    private fun am(ctx: Context) = ctx.getSystemService(AlarmManager::class.java)
    private fun note(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)
}
