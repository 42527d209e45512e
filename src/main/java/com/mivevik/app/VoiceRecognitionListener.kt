/*
 * Turns speech recognizer callbacks into calls on MainActivity. A final result passes its top
 * match, and an error passes a code string. Both paths end with jsVoiceEnd so the page learns the
 * session is over. Partial results and audio events are ignored.
 */
package com.mivevik.app

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

/**
 * VoiceRecognitionListener — SpeechRecognizer callback that forwards results
 * and errors to MainActivity.
 */
class VoiceRecognitionListener(private val activity: MainActivity) : RecognitionListener {

    override fun onResults(results: Bundle) {
        val matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        // Only the first match is used. A missing list or no match becomes an empty string, which
        // is not forwarded.
        val text    = matches?.firstOrNull() ?: ""
        if (text.isNotBlank()) {
            activity.jsVoiceResult(text)
        }
        activity.jsVoiceEnd()
    }

    override fun onError(error: Int) {
        // The code is sent as err followed by its number, e.g. error 7 becomes err7.
        activity.jsVoiceError("err$error")
        activity.jsVoiceEnd()
    }

    override fun onBeginningOfSpeech() {}
    override fun onEndOfSpeech()       {}
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
