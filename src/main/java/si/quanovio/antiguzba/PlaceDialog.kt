/*
 * Shows a dialog for editing one place's arrival schedule: its name, arrival time, either a set of
 * ISO weekdays or a single date, and, when a phone port exists, alarm, coordination and voice
 * options plus shortcuts to a system alarm and a calendar entry. Each field of the incoming Place
 * is copied into local Compose state once, and edits change only that state until Save, when
 * current() builds a copy of the Place and passes it to onSave. Leave time is derived from arrival
 * minus travel minus a five-minute margin, and the clock and calendar buttons both reuse it. A
 * separate date picker, opened through the picking flag, writes into the same date state.
 */
package si.quanovio.antiguzba

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

// Dan v tednu (ISO): 1=ponedeljek … 7=nedelja.
private val DAY_NAMES = listOf(
    listOf("Пн","Вт","Ср","Чт","Пт","Сб","Вс"),  // ru
    listOf("pon","tor","sre","čet","pet","sob","ned"), // sl
    listOf("Mo","Tu","We","Th","Fr","Sa","Su"),  // en
    listOf("Mo","Di","Mi","Do","Fr","Sa","So"),  // de
    listOf("pon","uto","sri","čet","pet","sub","ned"), // hr
    listOf("lun","mar","mer","gio","ven","sab","dom"), // it
)

/**
 * The place is edited through remembered state, so a later change to p does not reset fields
 * already shown; travelMin may be null when no travel estimate is known.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun PlaceDialog(
    p: Place, travelMin: Double?,
    onSave: (Place) -> Unit, onDelete: () -> Unit, onDismiss: () -> Unit,
) {
    // A null port hides everything from the alarm switch down, including the clock and calendar
    // buttons.
    val port = Phone.port
    var name by remember { mutableStateOf(p.name) }
    // A one-off place stores an empty day set, so the weekday chips start on Monday to Friday
    // instead of showing nothing selected.
    var days by remember { mutableStateOf(if (p.days.isEmpty()) setOf(1, 2, 3, 4, 5) else p.days) }
    var date by remember { mutableStateOf(p.date) }
    var alarm by remember { mutableStateOf(p.alarm) }
    var lead by remember { mutableStateOf(p.lead) }
    var snooze by remember { mutableStateOf(p.snooze) }
    var coord by remember { mutableStateOf(p.coord) }
    var early by remember { mutableStateOf(p.earlyMax) }
    var late by remember { mutableStateOf(p.lateMax) }
    var voice by remember { mutableStateOf(p.voice) }
    var picking by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    // arriveMin counts minutes from midnight, so 510 opens the picker at 8:30.
    val time = rememberTimePickerState(p.arriveMin / 60, p.arriveMin % 60, is24Hour = true)
    val today = remember { todayLocal() }
    val tomorrow = remember { today.plus(1, DateTimeUnit.DAY) }
    // A missing estimate falls back to 30 minutes, rounded to whole minutes.
    val travel = (travelMin ?: 30.0).roundToInt()
    // This is recomputed on each recomposition from the picker, so it follows edits live; it can
    // go negative, for example arrival 00:20 with 30 minutes travel gives 20 - 30 - 5 = -15.
    val leaveMin = time.hour * 60 + time.minute - travel - 5

    // A blank name falls back to S.home, and days are emptied whenever a date is set, so a saved
    // place is either regular or one-off, never both.
    fun current() = p.copy(
        name = name.ifBlank { S.home },
        arriveMin = time.hour * 60 + time.minute,
        days = if (date != null) emptySet() else days,
        date = date,
        alarm = alarm, lead = lead, snooze = snooze,
        coord = coord, earlyMax = early, lateMax = late, voice = voice,
    )

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onSave(current()) }) { Text(S.save) } },
        dismissButton = {
            Row {
                // The remove button appears only when the place has a nonzero id.
                if (p.id != 0L) TextButton(onClick = onDelete) { Text(S.remove) }
                TextButton(onClick = onDismiss) { Text(S.cancel) }
            }
        },
        title = { Text(S.placeTitle) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A preset chip is selected only when the name matches its text exactly, so a
                    // typed name deselects both.
                    FilterChip(selected = name == S.home, onClick = { name = S.home }, label = { Text(S.home) })
                    FilterChip(selected = name == S.work, onClick = { name = S.work }, label = { Text(S.work) })
                }
                // Input is cut to its first 30 characters rather than rejected.
                OutlinedTextField(name, { name = it.take(30) }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(S.placeName) })
                Text(S.arriveBy, fontSize = 14.sp)
                TimeInput(time)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = date == null, onClick = { date = null }, label = { Text(S.regular) })
                    // Switching to one-off keeps an already chosen date and only fills in today
                    // when none is set; days stay in state, so switching back restores the earlier
                    // weekday choice.
                    FilterChip(selected = date != null, onClick = { if (date == null) date = today.toString() }, label = { Text(S.once) })
                }
                if (date == null) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // L.idx selects the language row, and chip index i maps to ISO day i + 1.
                        DAY_NAMES[L.idx].forEachIndexed { i, dn ->
                            val d = i + 1
                            // Tapping the only remaining day takes the else branch and re-adds it,
                            // so the set never becomes empty.
                            FilterChip(selected = d in days,
                                onClick = { days = if (d in days && days.size > 1) days - d else days + d },
                                label = { Text(dn, fontSize = 12.sp) })
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Selected only for exactly Monday to Friday; adding Saturday turns it
                        // off.
                        FilterChip(selected = days == setOf(1, 2, 3, 4, 5), onClick = { days = setOf(1, 2, 3, 4, 5) },
                            label = { Text(S.weekdays, fontSize = 12.sp) })
                        FilterChip(selected = days.size == 7, onClick = { days = (1..7).toSet() },
                            label = { Text(S.everyday, fontSize = 12.sp) })
                    }
                } else {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Dates are held as ISO strings, so selection is a plain string comparison
                        // with today and tomorrow.
                        FilterChip(selected = date == today.toString(), onClick = { date = today.toString() },
                            label = { Text(S.today, fontSize = 12.sp) })
                        FilterChip(selected = date == tomorrow.toString(), onClick = { date = tomorrow.toString() },
                            label = { Text(S.tomorrow, fontSize = 12.sp) })
                        // Inside this branch date is non-null, which is why date!! below cannot
                        // fail; any date other than today or tomorrow is shown on the third chip.
                        val other = date != today.toString() && date != tomorrow.toString()
                        FilterChip(selected = other, onClick = { picking = true },
                            label = { Text(if (other) "📅 " + dm(date!!) else S.pickDate) })
                    }
                }

                if (port != null) {
                    HorizontalDivider()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(S.alarm, Modifier.weight(1f), fontSize = 14.sp)
                        // Turning the alarm on asks the port to prepare alarms; turning it off
                        // calls nothing.
                        Switch(alarm, onCheckedChange = { alarm = it; if (it) port.prepareAlarms() })
                    }
                    if (alarm) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Lead is the number of minutes before leave time, with 0 meaning at
                            // leave time.
                            for (m in listOf(0, 10, 20, 30)) {
                                FilterChip(selected = lead == m, onClick = { lead = m },
                                    label = { Text(
                                        if (m == 0) S.atLeave
                                        else f(S.before, m),
                                        fontSize = 12.sp) })
                            }
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.Center) {
                            Text(S.repeat, Modifier.align(Alignment.CenterVertically), fontSize = 13.sp)
                            // Snooze is the repeat interval in minutes, with 0 meaning a single
                            // ring.
                            for (m in listOf(0, 5, 10, 15)) {
                                FilterChip(selected = snooze == m, onClick = { snooze = m },
                                    label = { Text(
                                        if (m == 0) S.noRepeat
                                        else f(S.everyMin, m),
                                        fontSize = 12.sp) })
                            }
                        }
                        Text(S.alarmNote, color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp, lineHeight = 14.sp)
                        HorizontalDivider()

                        // Without a coordination code the switch below is disabled and shown off,
                        // but the stored coord value is kept and still saved by current().
                        val hasCode = Coord.code() != null
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                CS.coord, Modifier.weight(1f),
                                fontSize = 14.sp,
                            )
                            Switch(coord && hasCode, onCheckedChange = { coord = it }, enabled = hasCode)
                        }
                        Text(
                            if (hasCode) CS.coordNote else CS.needCode,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp, lineHeight = 14.sp,
                        )
                        // Early and late limits apply only while coordination is both chosen and
                        // possible.
                        if (coord && hasCode) {
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(CS.earlyMax, Modifier.align(Alignment.CenterVertically), fontSize = 13.sp)
                                for (m in listOf(0, 10, 15, 20, 30)) {
                                    FilterChip(selected = early == m, onClick = { early = m },
                                        label = { Text(f(CS.min, m), fontSize = 12.sp) })
                                }
                            }
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(CS.lateMax, Modifier.align(Alignment.CenterVertically), fontSize = 13.sp)
                                for (m in listOf(0, 10, 15, 20, 30)) {
                                    FilterChip(selected = late == m, onClick = { late = m },
                                        label = { Text(f(CS.min, m), fontSize = 12.sp) })
                                }
                            }
                            // The voice option exists only when the port reports voiceMenu;
                            // turning it on also asks the port to prepare voice.
                            if (port.voiceMenu) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(CS.voiceMenu, Modifier.weight(1f), fontSize = 14.sp)
                                    Switch(voice, onCheckedChange = { voice = it; if (it) port.prepareVoice() })
                                }
                                Text(CS.voiceNote, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 11.sp, lineHeight = 14.sp)
                            }
                        }
                    }

                    // Clock and calendar shortcuts sit outside the alarm section, so they show
                    // whenever the port supports them.
                    if (port.clockAndCalendar) HorizontalDivider()
                    if (port.clockAndCalendar) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Kotlin % keeps the dividend's sign, so the double modulo wraps into
                        // 0..1439: leaveMin -15 with lead 10 gives -25, then (-25 + 1440) % 1440 =
                        // 1415, i.e. 23:35; a one-off place passes no repeat days.
                        OutlinedButton(onClick = {
                            val at = ((leaveMin - (if (alarm) lead else 0)) % 1440 + 1440) % 1440
                            val ok = port.systemAlarm(at / 60, at % 60,
                                if (date != null) emptySet() else days,
                                "${current().name} ${hm(time.hour * 60.0 + time.minute)}")
                            note = if (ok) f(S.clockNote, hm(at)) else S.noApp
                        }) { Text("⏰", fontSize = 11.sp) }
                        // When nextArrivalMs gives null nothing happens; otherwise the event runs
                        // from travel + 5 minutes before arrival to arrival, for example 35 ×
                        // 60000 = 2,100,000 ms earlier, and note changes only on failure.
                        OutlinedButton(onClick = {
                            val c = current()
                            nextArrivalMs(c)?.let { arr ->
                                val ok = port.addToCalendar(c.name, arr - (travel + 5) * 60_000L, arr,
                                    c.days, f(S.calLeave, hm(leaveMin), travel))
                                if (!ok) note = S.noApp
                            }
                        }) { Text("📅", fontSize = 11.sp) }
                    }
                    // The note stays visible until one of the buttons replaces it.
                    note?.let {
                        Text(it, color = MaterialTheme.colorScheme.primary,
                            fontSize = 12.sp, lineHeight = 15.sp)
                    }
                }
            }
        })

    // The picker state lives inside this branch, so it is rebuilt from the current date each time
    // the picker opens.
    if (picking) {
        // DatePicker works in UTC millis, so the ISO date is taken at UTC midnight to avoid a day
        // shift.
        val st = rememberDatePickerState(
            initialSelectedDateMillis = date?.let {
                LocalDate.parse(it).atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
            }
        )
        // The selection is read back in UTC to get the same calendar day; a date before today is
        // ignored without a message, and the picker closes in every case, including when nothing
        // is selected.
        DatePickerDialog(onDismissRequest = { picking = false }, confirmButton = {
            TextButton(onClick = {
                st.selectedDateMillis?.let { ms ->
                    val d = Instant.fromEpochMilliseconds(ms).toLocalDateTime(TimeZone.UTC).date
                    // Pretekli datumi se ne sprejmejo.
                    if (d >= today) date = d.toString()
                }
                picking = false
            }) { Text(S.save) }
        }, dismissButton = { TextButton(onClick = { picking = false }) { Text(S.cancel) } }) {
            DatePicker(st)
        }
    }
}
