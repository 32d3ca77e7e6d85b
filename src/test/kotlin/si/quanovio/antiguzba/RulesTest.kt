/*
 * Checks small shared helpers under Robolectric: English text formatting, level colours, map zoom
 * for a given width, and the choice of today's next planned place.
 */
package si.quanovio.antiguzba

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun formatsTextsWithTheirArguments() {
        L.set("en")
        assertEquals("5 min", f(CS.min, 5))
        // 12.6 km is printed rounded, as 13.
        assertEquals("via A1, 13 km", f(S.via, "A1", 12.6))
        assertEquals("⏰ Leave in 10 min → Work by 08:00", f(S.alarmSoon, 10, "Work", hm(480)))
        // Negative minutes wrap into the previous day, so -30 becomes 23:30.
        assertEquals("23:30", hm(-30))
    }

    @Test fun bandIsTheLegendColour() {
        assertEquals(listOf("free", "green", "yellow", "red", "nodata"),
            Level.entries.map { band(State(it, null, null)) })
    }

    @Test fun zoomFillsTheWidth() {
        // Zoom 0 fits the whole 40 075 016.686 m equator into 512 px, and doubling the width adds
        // exactly one level.
        assertEquals(0.0, zoomFor(40_075_016.686, 0.0, 512f), 1e-9)
        assertEquals(1.0, zoomFor(50_000.0, 46.0, 800f) - zoomFor(50_000.0, 46.0, 400f), 1e-9)
        assertTrue(zoomFor(50_000.0, 46.0, 400f) in 8.0..9.5)
    }

    @Test fun nextPlanGoesToTheNextPlaceToday() {
        val (dow, min) = nowLocal()
        val later = Place(1, "Work", 45.55, 13.75, minOf(min + 60, 1439), setOf(dow))
        val past = Place(2, "Gym", 46.1, 14.6, 0, setOf(dow))
        val here = LatLon(46.04, 14.47)
        assertNull(nextPlan(emptyList(), listOf(later), null))
        assertNull(nextPlan(emptyList(), listOf(past), here))
        // The check is skipped in the day's last minute, when later's time, 1439, is no longer
        // after now.
        if (min < 1439) assertEquals(later, nextPlan(emptyList(), listOf(later, past), here)!!.place)
    }
}
