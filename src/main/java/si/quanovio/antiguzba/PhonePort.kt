package si.quanovio.antiguzba

/**
 * Platform services the core reaches through Phone.port. Members with default bodies may be left
 * as they are on platforms without that feature.
 */
interface PhonePort {

    /** Whether this build drives the menu by voice. */
    val voiceMenu: Boolean get() = false

    /** Whether the clock + calendar actions exist on this platform. */
    val clockAndCalendar: Boolean get() = true

    /** Arm one alarm, replacing by id. */
    fun scheduleAlarm(a: AlarmSpec)

    /** Disarm the alarm with this id. */
    fun cancelAlarm(id: Long)

    /** Raise the platform's real alarms — a repeating system alarm and a recurring
     *  calendar event. Both return whether the intent was accepted. */
    fun systemAlarm(hour: Int, minute: Int, days: Set<Int>, label: String): Boolean
    /**
     * In both methods, days use 1=Mon..7=Sun, and an empty set means no repeat.
     */
    fun addToCalendar(title: String, beginMs: Long, endMs: Long, days: Set<Int>, note: String): Boolean

    /** Calendar events for auto-planning, asking for permission the first time.
     *  Null = no permission, empty = calendar read fine but nothing coming. */
    fun calendarEvents(onResult: (List<CalEvent>?) -> Unit)

    /** Ask for what alarms need on this platform (notification permission on Android). */
    fun prepareAlarms()

    /** Ask for the microphone grant ahead of voice use. */
    fun prepareVoice() {}

    /**
     * This does nothing unless a platform overrides it.
     */
    fun choose(id: Long, ans: String) {}

    fun replan(id: Long, minute: Int) {}

}
