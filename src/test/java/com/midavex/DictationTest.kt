/*
 * Drives dictation through the whole app under Robolectric, against the companion. A hand with the
 * thumb on the middle fingertip holds dictation, and an open thumb releases it. The recognizer
 * shadow supplies speech events. Status text and the companion's state show the outcome. Each test
 * starts from a paired, connected App.
 */
package com.midavex

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class DictationTest {
    /**
     * Blocks until the link reports connected, so the dictation commands reach the companion.
     */
    private val app = App().apply { connected() }

    /**
     * Without a service for the recognition interface no recognizer is found, so one is registered
     * here.
     */
    init {
        // The device's speech service, which Robolectric's recognizer shadow stands in for.
        val service = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.context.packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
    }

    @After
    fun close() = app.close()

    /**
     * The pose that holds dictation: the thumb tip placed on the middle fingertip.
     */
    private fun hold() = hand(.5, .5, thumbOnMiddle = true)

    private fun status() = app.activity.status()

    @Test
    fun heldDictationIsTypedOnTheComputer() {
        shadowOf(app.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Frames repeat until the held pose has lasted long enough to create a recognizer.
        eventually {
            app.frame(hold())
            ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
        }
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        // One more frame lets status pick up the Listening hint.
        app.frame(hold())
        assertTrue(status(), status().contains("Listening"))
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello world"))
        })
        eventually {
            // An open thumb releases the hold; frames repeat until the companion's acceptance
            // shows in status.
            app.frame(hand(.5, .5))
            status().contains("Windows accepted transcription")
        }
        assertEquals("hello world", app.companion.typed.toString())
    }

    @Test
    fun missingMicrophonePermissionIsAskedFor() {
        // Held without microphone permission, so the app asks for it instead of listening.
        repeat(12) { app.frame(hold()) }
        assertTrue(status(), status().contains("Allow microphone access"))
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(app.activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun computerRefusesDictationStart() {
        shadowOf(app.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Index and middle raised for 65 frames; the test then waits for the companion to report
        // itself locked before dictation is tried.
        repeat(65) { app.frame(hand(.5, .5, raised = 2)) }
        eventually { app.companion.locked }
        eventually {
            app.frame(hold())
            status().contains("Windows is locked")
        }
    }

    @Test
    fun releaseBeforeTheComputerConfirmed() {
        shadowOf(app.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        repeat(11) { app.frame(hold()) }
        // Start, then a release long enough to stop, before the main thread runs either.
        app.frame(hold(), idle = false)
        app.frame(hand(.5, .5), idle = false)
        app.frame(hand(.5, .5), idle = false)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(status(), status().contains("Released before Windows was ready"))
    }
}
