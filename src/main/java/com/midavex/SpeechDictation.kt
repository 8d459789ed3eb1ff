/*
 * Runs a hold-to-dictate session. start() announces a new random session id through
 * send("dictationStart"), and listening begins only when updateDelivery sees an applied
 * acknowledgement for that id. stop() asks the recognizer for its final result, and deliver()
 * sends the text as "dictationText". updateDelivery then watches for the peer's confirmation or a
 * 5 s deadline. Recognizer callbacks compare their captured id with the current session, so
 * callbacks from a torn-down run are ignored. cancel() is the shared teardown and sends
 * "dictationCancel" when a session was open, while a single timeout runnable on the main-thread
 * handler bounds each phase and hint carries the status text.
 */
package com.midavex

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat
import java.util.UUID

class SpeechDictation(
    private val context: Context,
    private val send: (type: String, session: String, text: String) -> Boolean,
    private val requestPermission: () -> Unit
) {
    /**
     * The timeout is posted here, so its cancel() runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var session = ""
    private var recognizer: SpeechRecognizer? = null
    private var finalText: String? = null
    private var stopping = false
    /**
     * Once a sent transcription has cleared session, these two fields track its pending
     * confirmation.
     */
    private var deliverySession = ""
    private var deliveryDeadline = 0L

    @Volatile
    var busy = false
        private set

    @Volatile
    var hint = ""
        private set

    /**
     * cancel() leaves hint alone, so the timeout message set afterwards is what the user sees.
     */
    private val timeout = Runnable {
        cancel()
        hint = "Dictation timed out · release and try again"
    }

    fun start() {
        if (busy) return
        // Drops any older pending delivery so its late confirmation cannot overwrite this
        // session's hints.
        deliverySession = ""
        val permitted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (!permitted) {
            hint = "Allow microphone access, then release and pinch again"
            requestPermission()
            return
        }
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            hint = "Install or enable an Android speech recognition service"
            return
        }

        val next = UUID.randomUUID().toString()
        session = next
        // A false return means the peer could not be told, so session is cleared and no later
        // cancel() sends a "dictationCancel" for a session that never started.
        if (!send("dictationStart", next, "")) {
            session = ""
            hint = "Reconnect and update both MidaVex apps to use dictation"
            return
        }
        busy = true
        stopping = false
        finalText = null
        hint = "Selecting input on Windows…"
        // Gives the peer 8 s to acknowledge; listen() replaces this with a longer limit.
        handler.postDelayed(timeout, 8000)
    }

    private fun listen() {
        hint = "Starting microphone…"
        try {
            val instance = SpeechRecognizer.createSpeechRecognizer(context)
            recognizer = instance
            // Captured id that every callback checks before it touches state.
            val expected = session
            instance.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {
                    if (session == expected) hint = "Listening · release thumb and middle finger to insert"
                }
                override fun onBeginningOfSpeech() = Unit
                override fun onRmsChanged(rmsdB: Float) = Unit
                override fun onBufferReceived(buffer: ByteArray?) = Unit
                override fun onEndOfSpeech() {
                    if (session == expected) hint = "Transcribing…"
                }

                override fun onError(error: Int) {
                    // The instance check also rejects errors from a recognizer that was replaced
                    // within the same session.
                    if (session != expected || recognizer != instance) return
                    cancel()
                    hint = when (error) {
                        SpeechRecognizer.ERROR_NO_MATCH,
                        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech recognised · release and try again"
                        SpeechRecognizer.ERROR_NETWORK,
                        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Speech service network unavailable · try again"
                        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ->
                            "The configured speech service cannot recognise English (en-US)"
                        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
                            "The configured speech service's English model is unavailable"
                        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                            "Microphone permission is required"
                        else -> "Speech recognition failed ($error) · release and try again"
                    }
                }

                override fun onResults(results: Bundle?) {
                    if (session != expected || recognizer != instance) return
                    // A missing result becomes "" rather than null, so a non-null finalText always
                    // means recognition finished, even with no words.
                    finalText = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()?.trim().orEmpty()
                    // If the user has already released, the text is sent now; otherwise stop()
                    // sends it.
                    if (stopping) deliver() else hint = "Transcribed · release thumb and middle finger to insert"
                }

                override fun onPartialResults(partialResults: Bundle?) {
                    if (session == expected) {
                        val partial = partialResults
                            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                            ?.firstOrNull()
                        hint = partial?.let { "Listening: $it" } ?: "Listening…"
                    }
                }

                override fun onEvent(eventType: Int, params: Bundle?) = Unit
            })
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            }
            instance.startListening(intent)
            handler.removeCallbacks(timeout)
            // Allows 60 s of listening in place of the 8 s acknowledgement limit.
            handler.postDelayed(timeout, 60_000)
        } catch (_: Exception) {
            cancel()
            hint = "Speech service unavailable · release and try again"
        }
    }

    /**
     * Text is sent only if it is non-blank and at most 2,000 characters; a 2,001-character result,
     * for example, is dropped and reported as not sent.
     */
    private fun deliver() {
        val text = finalText.orEmpty()
        val delivered = session
        val sent = text.isNotBlank() &&
            text.length <= 2_000 &&
            send("dictationText", session, text)
        // Cleared before cancel() so that a delivered session does not also get a
        // "dictationCancel".
        if (sent) session = ""
        cancel()
        deliverySession = if (sent) delivered else ""
        // For example, with uptime 10,000 ms the confirmation must arrive by 15,000 ms, or
        // updateDelivery reports it missing.
        deliveryDeadline = SystemClock.uptimeMillis() + 5_000
        hint = if (sent) "Waiting for Windows to insert transcription…"
        else "No text sent · try a shorter phrase or reconnect"
    }

    /**
     * Called with the peer's acknowledgement, or with null; a null result only runs the deadline
     * check at the end.
     */
    fun updateDelivery(result: DictationDelivery?) {
        if (result?.session == session && result.action == "dictationStart") {
            if (!result.applied) {
                cancel()
                hint = result.reason.ifBlank { "Windows rejected dictation" }
                return
            }
            // Starts the recognizer only while the user still holds and none exists yet, so a
            // repeated acknowledgement cannot create a second one.
            if (busy && !stopping && recognizer == null) listen()
        }
        // Any non-applied reply for the delivered session also ends the wait, not only a
        // "dictationText" reply.
        if (result?.session == deliverySession &&
            (result.action == "dictationText" || !result.applied)
        ) {
            deliverySession = ""
            hint = result.reason.ifBlank {
                if (result.applied) "Windows accepted transcription" else "Windows rejected transcription"
            }
            return
        }
        if (deliverySession.isNotEmpty() && SystemClock.uptimeMillis() > deliveryDeadline) {
            deliverySession = ""
            hint = "Windows did not confirm transcription · check the connection"
        }
    }

    fun stop() {
        if (!busy || stopping) return
        // No recognizer means the peer never acknowledged, so nothing can be transcribed.
        if (recognizer == null) {
            cancel()
            hint = "Released before Windows was ready · hold until Listening appears"
            return
        }
        stopping = true
        // The final result already arrived while the user was holding, so it goes out at once.
        if (finalText != null) {
            deliver()
            return
        }
        hint = "Transcribing…"
        try {
            recognizer?.stopListening()
        } catch (_: Exception) {
            cancel()
            hint = "Speech service stopped · try again"
            return
        }
        handler.removeCallbacks(timeout)
        // Allows 10 s for the recognizer to produce its final result.
        handler.postDelayed(timeout, 10_000)
    }

    fun cancel() {
        val current = session
        // Reset before the recognizer is destroyed so that any callback arriving in between fails
        // its session check.
        session = ""
        busy = false
        stopping = false
        finalText = null
        handler.removeCallbacks(timeout)
        recognizer?.cancel()
        recognizer?.destroy()
        recognizer = null
        // Only sessions that were announced to the peer get a cancel message.
        if (current.isNotEmpty()) send("dictationCancel", current, "")
    }
}
