/*
 * Shows a full-screen alarm screen where the user answers with buttons or by voice. onCreate loads
 * the alarm entry named in the intent and picks one of three screens: a lateness screen when a
 * minute extra is present, an offer screen when Coord holds an unanswered shift offer, or a plain
 * stop/snooze screen. Spoken answers go through dialog, which speaks a prompt, listens and hands
 * the transcript to a callback that ends in the same pick or lateTake the buttons use. The gone
 * flag, set in onDestroy, makes delayed posts and speech callbacks do nothing once the activity is
 * destroyed.
 */
package si.quanovio.antiguzba

import android.app.NotificationManager
import android.os.Build
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Celozaslonski prikaz ob alarmu: odgovor z gumbi ali z glasom (TTS + STT). */
class AlarmActivity : ComponentActivity() {
    // Trenutni prepoznavalec govora in ali ravno posluša.
    private var rec: SpeechRecognizer? = null
    /**
     * Compose state, so VoiceButton recomposes: it is disabled and shows the listening label while
     * the recognizer runs.
     */
    private val listening = mutableStateOf(false)
    /**
     * Set only in onDestroy; dialog, its callbacks, pick and lateTake check it because postDelayed
     * tasks and speech callbacks can arrive after destruction.
     */
    private var gone = false

    /** Izgovori `q`, nato posluša; transkript gre v `heard`, ki vrne true, če je
     * odgovor prepoznan (sicer vpraša z `again`, skupaj največ `tries`-krat). */
    private fun dialog(q: String, again: String, tries: Int = 2,
            heard: (List<String>) -> Boolean) {
        // Retries by recursion with tries - 1. With the default tries = 2, q is spoken once and,
        // if heard returns false, again is spoken once more; after that tries is 1 and no further
        // retry happens.
        if (gone) return
        Voice.sayThen(q) {
            // Speech finishes asynchronously, so the activity may already be destroyed when this
            // callback runs.
            if (gone) return@sayThen
            // Set before listening starts so the voice button is disabled for the whole
            // recognition.
            listening.value = true
            rec = VoiceAsk.listen(this) { list ->
                listening.value = false
                // Cleared once a result arrives so onDestroy only destroys a recognizer still in
                // progress.
                rec = null
                // Short-circuit order matters: heard is not called at all when gone, so no choice
                // is recorded after destruction; a retry needs both an unrecognized answer and
                // tries > 1.
                if (!gone && !heard(list) && tries > 1) dialog(again, again, tries - 1, heard)
            }
        }
    }

    override fun onDestroy() {
        gone = true
        // Any exception from destroy is swallowed so super.onDestroy still runs.
        runCatching { rec?.destroy() }
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both are initialized from the application context before Alarms.load or any speech is
        // used.
        Prefs.init(applicationContext)
        Voice.init(applicationContext)
        // setShowWhenLocked and setTurnScreenOn exist only from API 27; older devices skip them.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        // A missing id extra gives 0L; if no entry loads, the activity finishes without setting
        // content.
        val id = intent.getLongExtra(Alarms.EXTRA_ID, 0L)
        val e = Alarms.load(id) ?: run { finish(); return }
        // Če je podan "min", gre za zamudo s predlaganim novim časom.
        val min = intent.getIntExtra(Alarms.EXTRA_MIN, -1).takeIf { it >= 0 }
        // The default -1 marks an absent extra; 0 passes takeIf and still opens the lateness
        // screen.
        if (min != null) { late(id, e, min); return }
        // A snooze of 0 or less falls back to 10; the value is used only in the snooze button
        // label.
        val snooze = if (e.snooze > 0) e.snooze else 10

        // Dogovorjen premik odhoda: začni spremljati odhod.
        val pre = Coord.offer(id)
        // An agreed shift other than usual starts departure watching with false, the same call
        // pick makes for earlier or later.
        if (pre != null && pre.shift && pre.agreed != null && pre.answer != "usual") {
            DepartWatch.start(this, id, false)
        }

        // Ponudba še brez odgovora: po kratkem premoru jo vprašaj z glasom.
        val plan = Coord.offer(id)?.takeIf { it.shift && it.answer == null }
        // Voice is asked automatically only for an unanswered shift offer, when the entry allows
        // voice and VoiceAsk.allowed passes, 1500 ms after posting to the decor view.
        if (plan != null && e.voice && VoiceAsk.allowed(this)) {
            window.decorView.postDelayed({ askVoice(plan, id) }, 1500)
        }

        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.primaryContainer) {
                    Column(
                        Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(e.title, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center, lineHeight = 34.sp)
                        Text(e.text, fontSize = 20.sp, textAlign = TextAlign.Center)
                        // A pending offer replaces the stop/snooze buttons with the offer choices.
                        if (plan != null) {
                            // Earlier and later buttons appear only when those times are non-null;
                            // usual and skip are shown for every offer.
                            plan.earlier?.let {
                                Button(onClick = { pick(id, "earlier") },
                                    modifier = Modifier.fillMaxWidth()) {
                                    Text(f(CS.earlierBtn, hm(it)),
                                        modifier = Modifier.padding(6.dp), fontSize = 22.sp)
                                }
                            }
                            plan.later?.let {
                                Button(onClick = { pick(id, "later") },
                                    modifier = Modifier.fillMaxWidth()) {
                                    Text(f(CS.laterBtn, hm(it)),
                                        modifier = Modifier.padding(6.dp), fontSize = 22.sp)
                                }
                            }
                            OutlinedButton(onClick = { pick(id, "usual") },
                                modifier = Modifier.fillMaxWidth()) {
                                Text(f(CS.usualBtn, hm(plan.depart)),
                                    modifier = Modifier.padding(6.dp), fontSize = 20.sp)
                            }
                            OutlinedButton(onClick = { pick(id, "skip") },
                                modifier = Modifier.fillMaxWidth()) {
                                Text(CS.skipBtn, modifier = Modifier.padding(6.dp), fontSize = 20.sp)
                            }
                            // VoiceButton itself renders nothing when voice input is not allowed.
                            if (e.voice) VoiceButton { askVoice(plan, id) }
                        } else {
                            // Starts departure watching with true; if that start returns false,
                            // departure is reported at once through a new Api before the alarm
                            // stops.
                            Button(onClick = {
                                // Če spremljanja odhoda ni mogoče zagnati, odhod takoj sporoči.
                                if (!DepartWatch.start(this@AlarmActivity, id, true)) {
                                    Coord.departed(Api(), id)
                                }
                                Alarms.stop(this@AlarmActivity, id)
                                finish()
                            }, modifier = Modifier.fillMaxWidth().padding(top = 24.dp)) {
                                Text(S.stopBtn, modifier = Modifier.padding(6.dp), fontSize = 20.sp)
                            }
                            // Snoozes through Alarms and closes the screen without departure
                            // handling.
                            OutlinedButton(onClick = {
                                Alarms.snooze(this@AlarmActivity, id)
                                finish()
                            }, modifier = Modifier.fillMaxWidth()) {
                                Text(f(S.snoozeBtn, snooze),
                                    modifier = Modifier.padding(6.dp), fontSize = 20.sp)
                            }
                        }
                    }
                }
            }
        }
    }

    /** Zabeleži izbiro in zapre zaslon; ob premiku odhoda začne spremljati odhod. */
    private fun pick(id: Long, answer: String) {
        // Only earlier and later start departure watching; usual and skip are just recorded with
        // Alarms.choose.
        if (gone) return
        Alarms.choose(this, id, answer)
        if (answer == "earlier" || answer == "later") {
            DepartWatch.start(this, id, false)
        }
        finish()
    }

    /** Utiša alarm in ponudbo vpraša z glasom. */
    private fun askVoice(plan: Coord.Offer, id: Long) {
        // The alarm is silenced before the question is spoken and listening starts.
        Alarms.silence(this, id)
        val q = VoiceMenu.ask(plan)
        dialog(q, CS.vAgain) { list -> voiceAnswer(plan, id, list) }
    }

    /** Iz transkripta `heard` prepozna izbiro, jo potrdi z glasom in izvede.
     * Vrne true, če je izbira prepoznana. */
    private fun voiceAnswer(plan: Coord.Offer, id: Long, heard: List<String>): Boolean {
        // A null result from VoiceMenu.offer returns false, which makes dialog ask again while
        // tries remain.
        val ans = VoiceMenu.offer(
            heard, plan.earlier, plan.later, plan.depart) ?: return false
        // The confirmation is spoken with an empty callback; pick runs right away without waiting
        // for it to finish.
        Voice.sayThen(VoiceMenu.confirm(plan, ans)) { }
        pick(id, ans)
        return true
    }

    /** Gumb za glasovni odgovor; med poslušanjem je onemogočen. */
    @Composable
    private fun VoiceButton(onClick: () -> Unit) {
        // Returns before emitting any UI, so no button appears when voice is not allowed.
        if (!VoiceAsk.allowed(this)) return
        TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth(),
            enabled = !listening.value) {
            Text(if (listening.value) CS.vListening else CS.vAnswer, fontSize = 20.sp)
        }
    }

    private fun late(id: Long, e: Alarms.Entry, to: Int) {
        // Nasvet za zamudo, sicer vprašanje za nov čas.
        val o = Coord.offer(id)
        // Advice text is used only when an offer exists and lateAdvice gives a result for the
        // current local time; otherwise the question about the new time is shown.
        val text = o?.let { offer ->
            Coord.lateAdvice(offer, nowLocal().second)?.let { Coord.adviceText(offer, it) }
        } ?: f(CS.vLateAsk, hm(to))
        // Voice asking starts 1000 ms after posting, only when the entry allows voice and
        // VoiceAsk.allowed passes.
        if (e.voice && VoiceAsk.allowed(this)) {
            window.decorView.postDelayed({ lateVoice(text, to, o, id) }, 1000)
        }
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.primaryContainer) {
                    Column(
                        Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(CS.lateTitle, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center, lineHeight = 34.sp)
                        Text(text, fontSize = 20.sp, textAlign = TextAlign.Center)
                        Button(onClick = { lateTake(id, to, true) },
                            modifier = Modifier.fillMaxWidth()) {
                            Text(f(CS.okAt, hm(to)),
                                modifier = Modifier.padding(6.dp), fontSize = 22.sp)
                        }
                        OutlinedButton(onClick = { lateTake(id, to, false) },
                            modifier = Modifier.fillMaxWidth()) {
                            Text(CS.goNowBtn, modifier = Modifier.padding(6.dp), fontSize = 20.sp)
                        }
                        // Here tries is 1, so an unrecognized yes/no returns false and ends the
                        // dialog without asking again.
                        if (e.voice) VoiceButton {
                            dialog(f(CS.vLateAsk, hm(to)),
                                f(CS.vLateAsk, hm(to)), 1) { heard ->
                                val yes = VoiceMenu.yesNo(heard, to)
                                    ?: return@dialog false
                                lateTake(id, to, yes)
                                true
                            }
                        }
                    }
                }
            }
        }
    }

    /** Sprejme nov čas (`yes`) ali le zapre obvestilo, nato zapre zaslon. */
    private fun lateTake(id: Long, to: Int, yes: Boolean) {
        // Yes replans the alarm to the new time; no cancels the notification whose id is
        // id.toInt() + DepartWatch.ADVICE, for example alarm 5 gives 5 + ADVICE.
        if (gone) return
        if (yes) Alarms.replan(this, id, to)
        else getSystemService(NotificationManager::class.java)
            .cancel(id.toInt() + DepartWatch.ADVICE)
        finish()
    }

    /** Glasovno vpraša, ali sprejme nov čas, in odgovor potrdi. */
    private fun lateVoice(text: String, to: Int, plan: Coord.Offer?, id: Long) {
        // The first prompt joins the advice text and the question; a retry speaks only the
        // question, with the default two tries.
        dialog("$text ${f(CS.vLateAsk, hm(to))}",
            f(CS.vLateAsk, hm(to))) { heard ->
            val yes = VoiceMenu.yesNo(heard, to) ?: return@dialog false
            // No confirms with lateGo naming plan's bottleneck, or "…" when there is no plan or no
            // bottleneck.
            Voice.sayThen(if (yes) f(CS.vOk, hm(to))
                else f(CS.lateGo, plan?.bottleneck ?: "…")) { }
            lateTake(id, to, yes)
            true
        }
    }
}
