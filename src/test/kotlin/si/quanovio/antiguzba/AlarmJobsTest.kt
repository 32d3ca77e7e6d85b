/*
 * Robolectric tests that run the alarm, offer and departure jobs through the classes Android
 * starts: broadcasts, AlarmActivity, MainActivity, DepartWatch and PushService. setUp makes an
 * account code, syncs plan 1 to the server and arms alarm 1 for tomorrow's 07:05 departure, so
 * each test starts from a stored alarm and a known server plan. Results are read back through
 * Alarms.load, Coord.offer and Api, and work that ends off the main looper is awaited with until.
 */
package si.quanovio.antiguzba

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before as BeforeEach
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The alarm and coordination jobs, each from the class Android starts, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AlarmJobsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val zone = ZoneId.of("Europe/Ljubljana")
    private val nm get() = ctx.getSystemService(NotificationManager::class.java)
    private val am get() = ctx.getSystemService(AlarmManager::class.java)
    // Tomorrow 07:05: the usual departure to Celje, which meets the jam at Domžale (07:00–08:20).
    private val leave = LocalDate.now(zone).plusDays(1).atTime(LocalTime.of(7, 5)).atZone(zone).toInstant().toEpochMilli()
    /**
     * Set in setUp from a fresh server code; serverOffer and the trip summaries read with it.
     */
    private lateinit var code: String

    @BeforeEach fun setUp() {
        // English texts, because the assertions below match button labels and alarm texts word for
        // word.
        L.set("en"); Stand.use()
        code = runBlocking { Api().createCode() }
        Prefs.set("agz_code", code)
        // Arrival 480 is 08:00, matching the alarm title, on all seven weekdays, with alarm and
        // coordination on.
        val p = Place(1, "Celje", 46.24, 15.25, 480, (1..7).toSet(), alarm = true, coord = true)
        // 425 is 07:05 as a minute of day (7 × 60 + 5), the same departure as leave;
        // lateScreenReplans measures its shift from this 425. Home is 46.05, 14.50, where
        // DepartWatch's fixes start.
        runBlocking { Coord.syncPlans(Api(), listOf(p), mapOf(1L to 425), LatLon(46.05, 14.50)) }
        // The first ring is at leave − 10 min, 06:55. The earlier choice seen below, 06:45, is
        // 07:05 minus earlyMax 20, and the offer time leave − 30 min equals that 06:45 less the
        // 10-minute lead.
        Alarms.arm(ctx, AlarmSpec(1, leave - 10 * 60_000L, leave + 55 * 60_000L, 10, "⏰ Time to leave → Celje by 08:00",
            "leave at 07:05", leaveMs = leave, leadMin = 10, earlyMax = 20, coord = true, lateMax = 15))
    }

    /**
     * The extra block runs after the default id 1 is put, so it can replace it with id 2. Idling
     * the main looper lets the receiver finish before the caller asserts.
     */
    private fun receive(action: String, extra: Intent.() -> Unit = {}) {
        ctx.sendBroadcast(Intent(ctx, AlarmReceiver::class.java).setAction(action).putExtra("id", 1L).apply(extra))
        ShadowLooper.idleMainLooper()
    }
    /**
     * Polls ok every 20 ms for up to 10 s and idles the main looper each round so that posted
     * callbacks run; on timeout, check throws and fails the test.
     */
    private fun until(ok: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        while (!ok()) { check(System.nanoTime() < end); Thread.sleep(20); ShadowLooper.idleMainLooper() }
    }
    /**
     * Runs Alarms.check for alarm 1 on the test thread, so a test can begin from the offer state
     * without waiting for an ACTION_CHECK broadcast.
     */
    private fun offered() = runBlocking { Alarms.check(ctx, 1) }
    /** Runs [f] with a compose rule, inside it Android's screens are started by [f]. */
    private fun <R : org.junit.rules.TestRule> composing(rule: R, f: R.() -> Unit) =
        rule.apply(object : org.junit.runners.model.Statement() { override fun evaluate() = rule.f() }, org.junit.runner.Description.EMPTY).evaluate()
    /** Opens the alarm screen for alarm 1 as its notification does, and taps [button]. */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.alarmScreen(button: String, extra: Intent.() -> Unit = {}) =
        ActivityScenario.launch<AlarmActivity>(Intent(ctx, AlarmActivity::class.java).putExtra("id", 1L).apply(extra))
            .use { onNodeWithText(button).performClick() }
    /**
     * Asks the server for plan 1's offer today with departure 425; the !! fails the test while the
     * server has none.
     */
    private fun serverOffer() = runBlocking { Api().offer(code, "1", todayLocal().toString(), 425)!! }

    /**
     * Walks one ring: fire shows two actions and marks the alarm rung, snooze removes the
     * notification, and stop marks it done and sends the departure to the server as one trip.
     */
    @Test fun fireRingsRepeatsAndStopReportsTheDeparture() {
        offered()
        receive(Alarms.ACTION_FIRE)
        val n = shadowOf(nm).getNotification(1)
        assertEquals(listOf("Again in 10 min", "I'm leaving"), n.actions.map { it.title.toString() })
        assertEquals("rung", Alarms.load(1)!!.state)
        receive(Alarms.ACTION_SNOOZE)
        assertEquals("snoozed", Alarms.load(1)!!.state)
        assertNull(shadowOf(nm).getNotification(1))
        receive(Alarms.ACTION_STOP)
        assertEquals("done", Alarms.load(1)!!.state)
        until { runBlocking { Api().summary(code).trips } == 1 }
    }

    @Test fun checkTurnsTheAlarmIntoAnOffer() {
        receive(Alarms.ACTION_CHECK)
        // The check finishes off the main looper, so the offer flag is polled.
        until { Alarms.load(1)!!.offer }
        val e = Alarms.load(1)!!
        assertEquals(leave - 30 * 60_000L, e.at)
        assertTrue(e.title.startsWith("🚗"))
        assertEquals("You usually leave at 07:05. There will be a jam at Domžale (≈ 80 %).", e.text)
    }

    /**
     * Choosing earlier keeps the ring at leave − 30 min, which is 06:45 less the 10-minute lead.
     * The answer is stored locally at once and reaches the server later.
     */
    @Test fun offerScreenAnswersAndMovesTheAlarm() {
        offered()
        composing(createEmptyComposeRule()) { alarmScreen("Earlier — at 06:45") }
        assertEquals(leave - 30 * 60_000L, Alarms.load(1)!!.at)
        assertEquals("earlier", Coord.offer(1)!!.answer)
        until { serverOffer().answer == "earlier" }
    }

    /**
     * Without offered() the screen shows the plain alarm buttons; both launches share one compose
     * rule, snooze first and then stop.
     */
    @Test fun plainAlarmScreenStopsAndSnoozes() {
        composing(createEmptyComposeRule()) {
            alarmScreen("Again in 10 min")
            assertEquals("snoozed", Alarms.load(1)!!.state)
            alarmScreen("I'm leaving")
        }
        assertEquals("done", Alarms.load(1)!!.state)
    }

    /**
     * The min extra, 500 (08:20), opens the late screen; answering moves leave by 500 − 425 = 75
     * min and sends 500 to the server as the chosen minute.
     */
    @Test fun lateScreenReplans() {
        offered(); Alarms.choose(ctx, 1, "earlier")
        composing(createEmptyComposeRule()) { alarmScreen("OK — at 08:20") { putExtra("min", 500) } }
        assertEquals("late", Coord.offer(1)!!.answer)
        assertEquals(leave + (500 - 425) * 60_000L, Alarms.load(1)!!.leave)
        until { serverOffer().chosen == 500 }
    }

    /**
     * Arming again with a new spec leaves an existing offer's title untouched, and it also leaves
     * a rung alarm's state and title untouched.
     */
    @Test fun armKeepsAnOfferAndARingingAlarm() {
        offered()
        val spec = AlarmSpec(1, leave - 5 * 60_000L, leave + 55 * 60_000L, 5, "⏰ new", "new", leaveMs = leave, coord = true)
        Alarms.arm(ctx, spec)
        assertTrue(Alarms.load(1)!!.title.startsWith("🚗"))
        // Drops offer 1 and stops alarm 1 so that the second half works on alarm 2 alone.
        Prefs.set("agz_offer_1", null); Alarms.stop(ctx, 1)
        Alarms.arm(ctx, spec.copy(id = 2))
        receive(Alarms.ACTION_FIRE) { putExtra("id", 2L) }
        Alarms.arm(ctx, spec.copy(id = 2, title = "⏰ newer"))
        assertEquals("rung" to "⏰ new", Alarms.load(2)!!.let { it.state to it.title })
    }

    @Test fun bootRearmsStoredAlarmsAndTheirChecks() {
        // Alarms.action gives the PendingIntents for alarm 1's fire and check jobs; they are
        // removed from AlarmManager first so that only BootReceiver can bring them back.
        val acts = listOf(Alarms.ACTION_FIRE, Alarms.ACTION_CHECK).map { Alarms.action(ctx, it, 1) }
        acts.forEach { am.cancel(it) }
        assertTrue(shadowOf(am).scheduledAlarms.none { it.operation in acts })
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(ctx, BootReceiver::class.java))
        ShadowLooper.idleMainLooper()
        acts.forEach { a -> assertNotNull(shadowOf(am).scheduledAlarms.firstOrNull { it.operation == a }) }
    }

    @Test fun departWatchReportsTheDepartureOnceWithAdvice() {
        offered(); Alarms.choose(ctx, 1, "earlier")
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = ctx.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Started for alarm 1 after the earlier answer, with location permission and the GPS
        // provider ready, so the service receives the simulated fixes.
        val watch = Robolectric.buildService(DepartWatch::class.java, Intent().putExtra("id", 1L)).create().startCommand(0, 1).get()
        // 07:00 today: 200 m from home; 07:03: 600 m.
        val seven = LocalDate.now(zone).atTime(7, 0).atZone(zone).toInstant().toEpochMilli()
        // Latitude steps of 0.0018° and 0.0054° are about 200 m and 600 m north of home (1° ≈ 111
        // km); the fixes run from 06:59 to 07:04 today.
        for ((north, t) in listOf(0.0 to seven - 60_000, 0.0018 to seven, 0.0054 to seven + 180_000, 0.01 to seven + 240_000)) {
            ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS)
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 46.05 + north; longitude = 14.50; accuracy = 10f; time = t
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos() })
            ShadowLooper.idleMainLooper()
        }
        // 420 is 07:00, the time of the 200 m fix.
        assertEquals(420, Coord.offer(1)!!.dep)
        val n = shadowOf(nm).getNotification(1 + DepartWatch.ADVICE)
        assertEquals(CS.wayTitle, n.extras.getString("android.title"))
        assertTrue(n.extras.getCharSequence("android.text")!!.contains("Domžale"))
        until { runBlocking { Api().summary(code).trips } == 1 }
        // The offer gone, the watch ends itself at the next tick.
        Prefs.set("agz_offer_1", null)
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(shadowOf(watch).isStoppedBySelf)
    }

    /**
     * Drives Coord directly. After the departure at 420, enRoute at 421 returns jam advice and its
     * text, and a second call at 422 with the road unchanged returns null.
     */
    @Test fun enRouteTellsEachChangeOfTheRoadAheadOnce() {
        offered(); Alarms.choose(ctx, 1, "earlier")
        Coord.departed(Api(), 1, 420)
        val (_, way) = runBlocking { Coord.enRoute(Api(), 1, 421) }!!
        assertEquals("jam", way.advice)
        assertTrue(Coord.wayText(Coord.offer(1)!!, way).startsWith("There is a jam at Domžale now ("))
        assertNull(runBlocking { Coord.enRoute(Api(), 1, 422) })
    }

    /** Today's weekday and an arrival two hours on, or at the day's last minute; the last minutes of
     *  a day, which have no arrival later today, are waited out. */
    private fun laterToday(): Pair<Int, Int> {
        // nowLocal gives the weekday and the minute of day; 1438 is 23:58.
        while (nowLocal().second >= 1438) Thread.sleep(1000)
        val (dow, now) = nowLocal()
        // The arrival is capped at 1439 (23:59): at 10:00 (600) it is 720, and at 22:30 (1350) it
        // is 1439.
        return dow to minOf(now + 120, 1439)
    }

    /**
     * Place 2 has a plan on the server but no travel time and no position fix, so MainActivity
     * stores the alarm yet sets up neither an offer nor a check job.
     */
    @Test fun withoutAPlanTheScreenNeitherChecksNorCoordinatesTheAlarm() {
        val (dow, arrive) = laterToday()
        val p = Place(2, "Celje office", 46.2395, 15.26, arrive, setOf(dow), alarm = true, coord = true)
        // The server knows the plan from an earlier day; the screen has no position yet.
        runBlocking { Coord.syncPlans(Api(), listOf(p), emptyMap(), LatLon(46.05, 14.50)) }
        Places.save(listOf(p))
        composing(createAndroidComposeRule<MainActivity>()) { map("counters"); waitFor { Alarms.load(2) != null } }
        assertNull(Coord.offer(2))
        assertNull(shadowOf(am).scheduledAlarms.firstOrNull { it.operation == Alarms.action(ctx, Alarms.ACTION_CHECK, 2) })
    }

    @Test fun alarmSwitchedOnOnScreenAsksAboutItsDepartureAndTheButtonAnswersThroughAlarms() {
        val (dow, arrive) = laterToday()
        // A stand-in whose jam at Domžale is met by that trip, at any time of day.
        val data = java.io.File.createTempFile("traffic", ".json").apply { deleteOnExit() }
        // The jam window 420–500 becomes arrive − 80 to arrive − 10, so it falls inside the trip
        // later today; the edited copy lives in a temp file deleted on exit.
        data.writeText(java.io.File("stubs/server/traffic-data.json").readText()
            .replace("\"from\": 420, \"to\": 500", "\"from\": ${arrive - 80}, \"to\": ${arrive - 10}"))
        val server = trafficstub.TrafficServer.start(0, data)
        try {
            // Points the app at this server and a fresh code before MainActivity starts.
            Prefs.set("agz_server", server.base); Prefs.set("agz_code", runBlocking { Api().createCode() })
            // The alarm is off here; the first Switch in the place dialog turns it on.
            Places.save(listOf(Place(2, "Celje office", 46.2395, 15.26, arrive, setOf(dow), coord = true, earlyMax = 90, lateMax = 90)))
            Stand.gpsOn()
            composing(createAndroidComposeRule<MainActivity>()) {
                // The fix comes once traffic and roads are in, as on a phone, so the plan is made once.
                map("counters"); waitFor { Roads.graph != null }
                Stand.fixInLjubljana()
                waitText("via A1", substring = true)
                runOnUiThread { map("places").click("places", 0) }
                onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))[0].performScrollTo().performClick()
                onNodeWithText("Save").performClick()
                waitText("🚗 Domžale", substring = true)
                val (leave, o) = Alarms.load(2)!!.leave to Coord.offer(2)!!
                // The offer's departure is the local minute of the alarm's leave time.
                assertEquals(localOf(leave).second, o.depart)
                // Leave = arrival − travel − PlaceDialog's 5-minute margin.
                assertEquals(arrive - 5 - Regex("≈ (\\d+) min").find(Alarms.load(2)!!.text)!!.groupValues[1].toInt(), o.depart)
                onNodeWithText(f(CS.usualBtn, hm(o.depart))).assertExists()
                // Answering earlier in the in-app prompt moves the alarm as the alarm screen does:
                // leave shifts by earlier − depart minutes, a negative amount.
                onNodeWithText(f(CS.earlierBtn, hm(o.earlier!!))).performClick()
                waitFor { VoicePrompt.placeId == null }
                assertEquals("earlier", Coord.offer(2)!!.answer)
                assertEquals(leave + (o.earlier!! - o.depart) * 60_000L, Alarms.load(2)!!.leave)
            }
        } finally { server.stop() }
    }

    /**
     * A RecognitionService entry is registered and RECORD_AUDIO is granted so that a
     * SpeechRecognizer can be made. The real speech port is wrapped by delegation to record every
     * spoken text and each stop.
     */
    @Test fun inAppPromptHearsASpokenAnswer() {
        offered()
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(android.speech.RecognitionService.SERVICE_INTERFACE),
            android.content.pm.ResolveInfo().apply { serviceInfo = android.content.pm.ServiceInfo().apply { packageName = "rec"; name = "rec.Service" } })
        val said = mutableListOf<String>()
        composing(createAndroidComposeRule<MainActivity>()) {
            val real = VoicePrompt.speech!!
            VoicePrompt.speech = object : SpeechPort by real {
                override fun sayThen(text: String, done: () -> Unit) { said += text; real.sayThen(text, done) }
                override fun stop() { said += "stop"; real.stop() }
            }
            VoicePrompt.ask(1)
            // The question is spoken (the engine here never becomes ready: its 5 s deadline passes),
            // then the recognizer listens.
            waitFor { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
            // Delivers the recognized phrase as if it had been heard; it must be read as the
            // earlier answer.
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
                android.os.Bundle().apply { putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("prej, prosim")) })
            waitFor { VoicePrompt.placeId == null }
            waitForIdle()
        }
        assertEquals("earlier", Coord.offer(1)!!.answer)
        // The prompt's leaving lets its spoken confirmation finish.
        assertEquals(VoiceMenu.confirm(Coord.offer(1)!!, "earlier"), said.last())
    }

    /**
     * The token upload is awaited through the agz_fcm_sent pref. A reoffer for a past day leaves
     * alarm 1 as it is, while one for today turns it into an offer at leave − 30 min, and neither
     * resends the token.
     */
    @Test fun pushUploadsTheTokenAndReoffersToday() {
        val push = Robolectric.buildService(PushService::class.java).create().get()
        push.onNewToken("token-1")
        until { Prefs.get("agz_fcm_sent") != null }
        val sent = Prefs.get("agz_fcm_sent")
        push.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf("type" to "reoffer", "plan" to "1", "day" to "2000-01-01")).build())
        assertFalse(Alarms.load(1)!!.offer)
        push.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf("type" to "reoffer", "plan" to "1", "day" to todayLocal().toString())).build())
        assertTrue(Alarms.load(1)!!.offer)
        assertEquals(leave - 30 * 60_000L, Alarms.load(1)!!.at)
        assertEquals(sent, Prefs.get("agz_fcm_sent"))
    }

    /**
     * With no Firebase settings, init starts no FirebaseApp and stores no agz_fcm.
     */
    @Test fun fcmWithoutItsSettingsDoesNothing() {
        Fcm.init(ctx)
        assertTrue(FirebaseApp.getApps(ctx).isEmpty())
        assertNull(Prefs.get("agz_fcm"))
    }
}
