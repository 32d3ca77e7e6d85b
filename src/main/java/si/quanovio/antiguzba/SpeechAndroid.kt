/*
 * Implements SpeechPort for Android: Voice speaks and stops speech, and VoiceAsk runs a single
 * listen whose recognizer is held in rec until its result arrives or stop destroys it.
 */
package si.quanovio.antiguzba

import android.content.Context
import android.speech.SpeechRecognizer

/** The in-app prompt's speech on Android: [Voice] speaks, [VoiceAsk] listens once. */
class SpeechAndroid(private val ctx: Context) : SpeechPort {
    private var rec: SpeechRecognizer? = null

    override fun allowed() = VoiceAsk.allowed(ctx)

    override fun listen(onResult: (List<String>) -> Unit) {
        // rec is cleared before onResult, so a later stop skips a finished recognizer.
        rec = VoiceAsk.listen(ctx) { rec = null; onResult(it) }
    }

    override fun sayThen(text: String, done: () -> Unit) = Voice.sayThen(text, done)

    override fun stop() {
        runCatching { rec?.destroy() }
        rec = null
        Voice.stop()
    }
}
