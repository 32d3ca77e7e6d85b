package si.quanovio.antiguzba

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The pending voice question as observable state: the place asked about and,
 * optionally, a late minute that goes with it.
 */
object VoicePrompt {
    var placeId: Long? by mutableStateOf(null)

    /** Optional minute passed along with the question. */
    var late: Int? by mutableStateOf(null)

    /**
     * The minute is written before placeId, and clear() undoes them in reverse order, so a
     * non-null placeId always has its own minute already in place.
     */
    fun ask(id: Long, lateMinute: Int? = null) {
        late = lateMinute
        placeId = id
    }

    fun clear() {
        placeId = null
        late = null
    }

    /** The speech engine in use, if any. */
    var speech: SpeechPort? = null
}
