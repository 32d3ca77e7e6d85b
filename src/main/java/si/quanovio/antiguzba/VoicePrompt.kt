package si.quanovio.antiguzba

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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

/** Choose/late dialog that also speaks the question and listens for a spoken
 *  answer. Tap buttons and cancel still work; voice is only used when the
 *  speech port allows it. */
@Composable
fun VoicePromptDialog() {
    val id = VoicePrompt.placeId ?: return
    // Without speech, phone or offer the prompt cannot be answered, so it is cleared rather than
    // left pending.
    val speech = VoicePrompt.speech ?: run { VoicePrompt.clear(); return }
    val port = Phone.port ?: run { VoicePrompt.clear(); return }
    val lateMin = VoicePrompt.late
    val o = Coord.offer(id) ?: run { VoicePrompt.clear(); return }
    // Outside late mode, only an unanswered shift offer gets a prompt; anything else is cleared
    // instead of shown.
    if (lateMin == null && (!o.shift || o.answer != null)) { VoicePrompt.clear(); return }

    // Keyed on id and lateMin, so a new prompt starts with fresh listening and retry state.
    val listening = remember(id, lateMin) { mutableStateOf(false) }
    val round = remember(id, lateMin) { mutableStateOf(0) }
    val question = if (lateMin != null) {
        val note = Coord.lateAdvice(o, nowLocal().second)?.let { Coord.adviceText(o, it) + " " } ?: ""
        note + f(CS.vLateAsk, hm(lateMin))
    } else VoiceMenu.ask(o)

    LaunchedEffect(id, lateMin) { askVoice(speech, id, listening, lateMin, o, port, round, question) }
    // Stops any speech when the dialog leaves or its key changes, so an old question is not left
    // talking; an answer's spoken confirmation is let finish.
    DisposableEffect(id, lateMin) { onDispose { if (!confirming) speech.stop(); confirming = false } }

    AlertDialog(onDismissRequest = { closePrompt(speech) },
        confirmButton = { if (speech.allowed()) { TextButton({
            round.value = 1 // a manual re-ask gets no automatic retry
            // The re-ask leaves out the advice note the first question may carry.
            askVoice(speech, id, listening, lateMin, o, port, round,
                if (lateMin != null) f(CS.vLateAsk, hm(lateMin)) else VoiceMenu.ask(o))
        }, enabled = !listening.value) { Text(if (listening.value) CS.vListening else CS.vAnswer) } } },
        dismissButton = { TextButton({ closePrompt(speech) }) { Text("Cancel") } },
        title = { Text(if (lateMin != null) CS.lateTitle else "🚗 ${o.label}") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(question, fontSize = 16.sp)
            if (lateMin != null) {
                Button(onClick = { lateAnswer(port, id, lateMin, speech, o, true) }, modifier = Modifier.fillMaxWidth()) {
                    Text(f(CS.okAt, hm(lateMin))) }
                OutlinedButton(onClick = { lateAnswer(port, id, lateMin, speech, o, false) }, modifier = Modifier.fillMaxWidth()) {
                    Text(CS.goNowBtn) }
            } else {
                o.earlier?.let { Button(onClick = { answer(port, id, speech, o, "earlier") }, modifier = Modifier.fillMaxWidth()) {
                    Text(f(CS.earlierBtn, hm(it))) } }
                o.later?.let { Button(onClick = { answer(port, id, speech, o, "later") }, modifier = Modifier.fillMaxWidth()) {
                    Text(f(CS.laterBtn, hm(it))) } }
                OutlinedButton(onClick = { answer(port, id, speech, o, "usual") }, modifier = Modifier.fillMaxWidth()) {
                    Text(f(CS.usualBtn, hm(o.depart))) }
                OutlinedButton(onClick = { answer(port, id, speech, o, "skip") }, modifier = Modifier.fillMaxWidth()) {
                    Text(CS.skipBtn) }
            }
        } }
    )
}

/** Set by an answer, so that the prompt's leaving does not stop its spoken confirmation. */
private var confirming = false

private fun closePrompt(speech: SpeechPort) { speech.stop(); VoicePrompt.clear() }

private fun answer(port: PhonePort, placeId: Long, speech: SpeechPort, o: Coord.Offer, a: String) {
    port.choose(placeId, a); speech.sayThen(VoiceMenu.confirm(o, a)) {}; confirming = true; VoicePrompt.clear()
}

private fun lateAnswer(port: PhonePort, placeId: Long, lateMin: Int?, speech: SpeechPort, o: Coord.Offer, yes: Boolean) {
    // Only called in late mode, where lateMin is non-null.
    if (yes) port.replan(placeId, lateMin!!)
    speech.sayThen(if (yes) f(CS.vOk, hm(lateMin!!))
        else f(CS.lateGo, o.bottleneck ?: "…")) {}
    confirming = true; VoicePrompt.clear()
}

private fun askVoice(
    speech: SpeechPort, placeId: Long, listening: MutableState<Boolean>,
    lateMin: Int?, o: Coord.Offer, port: PhonePort, round: MutableState<Int>,
    text: String,
) {
    if (!speech.allowed()) return
    speech.sayThen(text) {
        // The prompt may have been cleared or replaced while speaking; a stale callback must not
        // start listening for another place.
        if (VoicePrompt.placeId != placeId) return@sayThen
        listening.value = true
        speech.listen { heard ->
            listening.value = false
            // The same check after listening, so a late result cannot answer a prompt that is no
            // longer shown.
            if (VoicePrompt.placeId != placeId) return@listen
            val done = if (lateMin != null) {
                VoiceMenu.yesNo(heard, lateMin)?.let { lateAnswer(port, placeId, lateMin, speech, o, it); true }
            } else {
                VoiceMenu.offer(heard, o.earlier, o.later, o.depart)
                    ?.let { answer(port, placeId, speech, o, it); true }
            } ?: false
            // One retry if nothing usable was heard.
            if (!done && round.value++ < 1)
                // Round starts at 0, so the first unusable answer bumps it to 1 and asks once
                // more; a second miss fails 1 < 1 and stops. A manual re-ask starts at 1 and so
                // never retries.
                askVoice(speech, placeId, listening, lateMin, o, port, round,
                    if (lateMin != null) f(CS.vLateAsk, hm(lateMin)) else CS.vAgain)
        }
    }
}
