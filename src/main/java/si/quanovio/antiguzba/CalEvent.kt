package si.quanovio.antiguzba

/** A calendar event. */
data class CalEvent(val title: String, val beginMs: Long, val location: String?)
