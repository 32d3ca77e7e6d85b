/*
 * Checks the departure-coordination rules against one baseline offer o, each case copying it with
 * a single field changed, all times in minutes after midnight. Most checks are plain calls with no
 * I/O. The sync test first points Prefs at the local traffic server and registers a code there.
 * The last test saves places to Prefs and loads them back.
 */
package si.quanovio.antiguzba

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoordRulesTest {
    // Usual 07:30, agreed earlier 07:20; 30 min to the bottleneck, whose window is 08:01–08:01.
    private val o = Coord.Offer("2026-12-16", 1, 450, 440, null, "Domžale", "earlier", false,
        pass = 30, winFrom = 481, winTo = 481, margin = 5)

    /**
     * With earlier agreed at 440, minute 444 gets nothing, 445 gets "go" and 450, the usual time,
     * gets "now". With lateMax 15, minute 450 gets a replan to 460 instead, and minute 460 falls
     * back to "now". A "usual" answer gets no late advice, even at 470.
     */
    @Test fun lateAdviceGoesReplansOrKeepsTheUsualDeparture() {
        assertNull(Coord.lateAdvice(o.copy(answer = "usual"), 470))
        assertNull(Coord.lateAdvice(o, 444))
        assertEquals(Coord.Advice("go", 445), Coord.lateAdvice(o, 445))
        assertEquals(Coord.Advice("replan", 460), Coord.lateAdvice(o.copy(lateMax = 15), 450))
        assertEquals(Coord.Advice("now", 450), Coord.lateAdvice(o, 450))
        assertEquals(Coord.Advice("now", 450), Coord.lateAdvice(o.copy(lateMax = 15), 460))
    }

    /**
     * Leaving at 447 reaches the bottleneck at 447 + 30 = 477, and "steady" carries that minute,
     * while 446 and 452 give nothing. The later copy, leaving at 440, arrives at 470, its window
     * start, and is told "slow" until 490.
     */
    @Test fun departAdviceChecksTheDriftAgainstTheWindow() {
        assertNull(Coord.departAdvice(o, 446))
        assertEquals(Coord.Advice("steady", 477), Coord.departAdvice(o, 447))
        assertNull(Coord.departAdvice(o, 452))
        val later = o.copy(earlier = null, later = 470, answer = "later", winFrom = 470, winTo = 490)
        assertEquals(Coord.Advice("slow", 490), Coord.departAdvice(later, 440))
        assertNull(Coord.departAdvice(later, 465))
        assertNull(Coord.departAdvice(o.copy(pass = null), 447))
    }

    @Test fun etaLeftClampsThenEnds() {
        // Departure 480 plus pass 30 puts the bottleneck at 510: minute 505 leaves 5, 515 gives 0
        // rather than -5, and 516 gives null.
        val gone = o.copy(dep = 480)
        assertEquals(5, Coord.etaLeft(gone, 505))
        assertEquals(0, Coord.etaLeft(gone, 515))
        assertNull(Coord.etaLeft(gone, 516))
        assertNull(Coord.etaLeft(gone.copy(earlier = null), 505))
    }

    @Test fun voiceMenuUnderstandsEveryLanguage() {
        // The three numbers are the earlier minute, the later minute (null when none is offered)
        // and the usual minute. The transcripts are in different languages but map to the same
        // choices.
        assertEquals("earlier", VoiceMenu.offer(listOf("prej, prosim"), 440, null, 450))
        assertEquals("skip", VoiceMenu.offer(listOf("ne danes"), 440, null, 450))
        assertEquals("skip", VoiceMenu.offer(listOf("не сегодня"), 440, 470, 450))
        assertEquals("later", VoiceMenu.offer(listOf("più tardi"), 440, 470, 450))
        assertEquals("earlier", VoiceMenu.offer(listOf("ja"), 440, null, 450))
        // A bare yes picks the only change on offer; with both earlier and later offered it stays
        // ambiguous and gives null.
        assertNull(VoiceMenu.offer(listOf("ja"), 440, 470, 450))
        assertNull(VoiceMenu.offer(listOf("später"), 440, null, 450))
        assertEquals("usual", VoiceMenu.offer(listOf("um 7.30 bitte"), 440, 470, 450))
        assertEquals("usual", VoiceMenu.offer(listOf("zdaj"), 440, 470, 450))
        // Transcripts are tried in order: "hmm" matches nothing, so "kasnije" decides.
        assertEquals("later", VoiceMenu.offer(listOf("hmm", "kasnije"), 440, 470, 450))
        assertEquals(false, VoiceMenu.yesNo(listOf("nein, jetzt")))
        assertEquals(true, VoiceMenu.yesNo(listOf("va bene")))
        // 8:20 is 500 minutes, the minute given, so it counts as yes; 8:25 is 505 and counts as
        // neither.
        assertEquals(true, VoiceMenu.yesNo(listOf("8:20"), 500))
        assertNull(VoiceMenu.yesNo(listOf("8:25"), 500))
    }

    @Test fun syncPlansSendsAChangeAndHoldsBackTheSame() {
        Stand.use()
        // Stand.use must come first, because it initialises Prefs and stores the local server's
        // address before createCode makes its request.
        Prefs.set("agz_code", runBlocking { Api().createCode() })
        val p = listOf(Place(1, "Work", 46.24, 15.25, 480, setOf(1, 2, 3, 4, 5), alarm = true, coord = true))
        fun sync(depart: Int) = runBlocking { Coord.syncPlans(Api(), p, mapOf(1L to depart), LatLon(46.05, 14.5)) }
        sync(425)
        val first = Prefs.get("agz_plans_sent")!!
        Thread.sleep(5)
        sync(429)
        assertEquals(first, Prefs.get("agz_plans_sent"))
        sync(440)
        assertNotEquals(first, Prefs.get("agz_plans_sent"))
    }

    @Test fun placesDropPastOneOffs() {
        Prefs.init(org.robolectric.RuntimeEnvironment.getApplication())
        val today = todayLocal()
        Places.save(listOf(
            Place(1, "Past", 46.0, 14.5, 480, emptySet(), date = java.time.LocalDate.parse(today.toString()).minusDays(1).toString()),
            Place(2, "Today", 46.0, 14.5, 480, emptySet(), date = today.toString()),
            Place(3, "Work", 46.0, 14.5, 480, setOf(1, 2, 3)),
        ))
        // Yesterday's one-off is dropped on load, while today's one-off and the weekly place are
        // kept, in their saved order.
        assertEquals(listOf(2L, 3L), Places.load().map { it.id })
    }
}
