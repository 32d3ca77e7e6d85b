/*
 * Checks microphone permission and recognizer availability, then runs one speech-recognition pass
 * in the active language and hands the candidate phrases to a callback. listen() uses the
 * on-device recognizer on API 31+ when one exists, otherwise the default one. Results and errors
 * both pass through one local end step that destroys the recognizer and calls back exactly once.
 */
package si.quanovio.antiguzba

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

// The spoken answer via Android's SpeechRecognizer. Prefers the on-device
// recognizer when available and asks the engine to prefer offline recognition.
object VoiceAsk {

    /**
     * Language codes to locale tags for the recognizer; an unlisted code such as "fr" falls back
     * to "en-GB" when listening.
     */
    private val tags = mapOf(
        "ru" to "ru-RU", "sl" to "sl-SI", "en" to "en-GB",
        "de" to "de-DE", "hr" to "hr-HR", "it" to "it-IT",
    )

    /**
     * True only when RECORD_AUDIO is granted and a recognition service exists; either missing
     * makes listen() bail out.
     */
    fun allowed(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
            SpeechRecognizer.isRecognitionAvailable(ctx)

    /** Listen once in the current language; results best-first ([] on permission/error).
     *  Returns the recognizer, or null when listening isn't allowed. */
    fun listen(ctx: Context, onResult: (List<String>) -> Unit): SpeechRecognizer? {
        // The callback runs synchronously with an empty list before null is returned, so callers
        // must handle a result arriving during the call.
        if (!allowed(ctx)) { onResult(emptyList()); return null }
        val r = if (Build.VERSION.SDK_INT >= 31 &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx))
            SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
        else SpeechRecognizer.createSpeechRecognizer(ctx)
        var done = false // guard: onError + onResults can both fire
        // The first of onResults or onError wins; later calls are ignored. A throwing destroy() is
        // swallowed so onResult still runs.
        fun end(list: List<String>) { if (!done) { done = true; runCatching { r.destroy() }; onResult(list) } }
        r.setRecognitionListener(object : RecognitionListener {
            override fun onResults(b: android.os.Bundle?) {
                // A null bundle or missing results key is reported as an empty list, the same as
                // an error.
                end(b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: emptyList())
            }
            override fun onError(error: Int) { end(emptyList()) }
            override fun onReadyForSpeech(p: android.os.Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(v: Float) {}
            override fun onBufferReceived(b: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(b: android.os.Bundle?) {}
            override fun onEvent(t: Int, b: android.os.Bundle?) {}
        })
        val tag = tags[L.current] ?: "en-GB"
        r.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, tag)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                // 1.5 s of full silence ends the capture.
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L))
        // After end() runs, the returned recognizer has already been destroyed.
        return r
    }
}
