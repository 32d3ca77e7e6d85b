/*
 * Holds one alarm's timing, snooze minutes and texts, plus optional departure, lateness,
 * coordination and voice settings.
 */
package si.quanovio.antiguzba

data class AlarmSpec(
    val id: Long,
    val atMs: Long,
    val untilMs: Long,
    val snoozeMin: Int,
    val title: String,
    val text: String,
    val leaveMs: Long = 0L,
    val leadMin: Int = 0,
    val earlyMax: Int = 0,
    val coord: Boolean = false,
    val lateMax: Int = 0,
    val voice: Boolean = false,
)
