/*
 * Checks the rules under the Gemini-backed jobs against a MockWebServer on loopback, whose URL
 * replaces the Gemini endpoint through windesk.gemini.url. The streaming-answer tests queue SSE
 * responses and check model fallback, the error format, trial limits and partial streams. The
 * Live-session tests use a dispatcher that upgrades /ws/ paths to a WebSocket, and check restarts,
 * a locked microphone and the auto-question filter. Each test builds its own AppStore and
 * GeminiClient with an API key already set.
 */
package com.obvenor.windesk.gemini

import android.media.AudioRecord
import com.obvenor.windesk.data.AppStore
import com.obvenor.windesk.data.HrPersona
import com.obvenor.windesk.data.HrVoice
import com.obvenor.windesk.feedMicrophone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

/** The rules the Gemini-backed jobs rest on, against MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class GeminiRulesTest {
    private val server = MockWebServer()
    private lateinit var store: AppStore
    private lateinit var gemini: GeminiClient

    @Before
    fun setUp() {
        // Port 0 lets the OS choose a free port on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The trailing slash is trimmed, which suggests the client adds its own paths after this
        // base.
        System.setProperty("windesk.gemini.url", server.url("/").toString().trimEnd('/'))
        store = AppStore(RuntimeEnvironment.getApplication())
        // The key is set so the client sends requests instead of stopping at the missing-key
        // error.
        store.updateSettings { it.copy(apiKey = "key") }
        gemini = GeminiClient(store)
    }

    @After
    fun tearDown() {
        System.clearProperty("windesk.gemini.url")
        server.shutdown()
    }

    /**
     * Builds one SSE event whose delta has the given type, for example "text" for answer text or
     * "thought".
     */
    private fun sse(type: String, text: String) = MockResponse().setBody(
        "data: {\"event_type\":\"step.delta\",\"delta\":{\"type\":\"$type\",\"text\":\"$text\"}}\n\n",
    )

    /**
     * Takes every recorded request in order and reads its JSON "model" field. This consumes the
     * requests, so call it only once per test.
     */
    private fun modelsAsked() = List(server.requestCount) {
        Json.parseToJsonElement(server.takeRequest().body.readUtf8()).jsonObject["model"]!!.jsonPrimitive.content
    }

    @Test
    fun retryableStatusAndEmptyStreamFallBackToNextModel() {
        store.updateSettings { it.copy(answerModel = "gemini-4-pro") }
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(sse("thought", "hmm"))
        server.enqueue(sse("text", "Use PIM."))
        val card = runBlocking { gemini.streamAnswer("manual", "How do you limit admins?") }
        assertEquals("Use PIM." to null, card.answer to card.error)
        assertEquals(listOf("gemini-4-pro", "gemini-3.5-flash-lite", "gemini-3.5-flash"), modelsAsked())
    }

    @Test
    fun clientErrorStopsWithoutFallback() {
        server.enqueue(MockResponse().setResponseCode(400).setBody("bad request"))
        val card = runBlocking { gemini.streamAnswer("manual", "Why?") }
        // A 400 ends the call at once, with the error built as "HTTP <code>: <body>".
        assertEquals("HTTP 400: bad request", card.error)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun exhaustedTrialRefusesAnswersAndLiveSessions() {
        // After 15 recorded trial usages, the next answer is refused before any request reaches
        // the server.
        repeat(15) { store.licenseManager.recordTrialUsage() }
        val card = runBlocking { gemini.streamAnswer("manual", "Why?") }
        assertEquals("Free trial ended. Activate a WinDesk license key to continue.", card.error)
        assertEquals(0, server.requestCount)

        val scope = CoroutineScope(Dispatchers.IO)
        val live = LiveVoiceClient(RuntimeEnvironment.getApplication(), store, gemini, scope)
        var mockError: String? = null
        live.onMockHrStateChanged = { _, _, error -> if (error != null) mockError = error }
        // Live sessions are refused too: call transcription reports through the status banner, and
        // mock HR reports through its state callback.
        assertFalse(live.startCallTranscribe())
        assertEquals("License activation required.", store.statusBanner.value)
        assertFalse(live.startMockHr("JD", HrPersona.FRIENDLY, HrVoice.AOEDE, includeDocs = false))
        assertEquals("License activation required.", mockError)
        scope.cancel()
    }

    @Test
    fun partialStreamThatFailsIsNotPrefixedToTheFallbackAnswer() {
        val cut = sse("text", "I would").let { it.setBody(it.getBody()!!.readUtf8() + ":" + " ".repeat(200) + "\n") }
        server.enqueue(cut.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        server.enqueue(sse("text", "Use PIM."))
        val card = runBlocking { gemini.streamAnswer("manual", "How do you limit admins?") }
        assertEquals("Use PIM." to null, card.answer to card.error)
    }

    /** Serves the Live socket: setupComplete to each message, and the reply to a close half a second late. */
    private fun serveLive(): List<WebSocket> {
        // Sockets are collected as they open, so tests can push server messages to the newest one.
        val sockets = CopyOnWriteArrayList<WebSocket>()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path!!.startsWith("/ws/")) MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                        sockets.add(webSocket)
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        webSocket.send("{\"setupComplete\":{}}")
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        // Delays each close reply by half a second, so an old socket's close
                        // arrives after a restart has already begun.
                        Thread.sleep(500)
                        webSocket.close(1000, null)
                    }
                }) else sse("text", "Answer.")
        }
        return sockets
    }

    private fun awaitListening() {
        // Polls every 20 ms for up to 10 seconds and returns even if listening never starts.
        val deadline = System.currentTimeMillis() + 10_000
        while (!store.isListening.value && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun restartedSessionIsNotEndedByTheOldSocketsClose() {
        serveLive()
        feedMicrophone(toneReads = 0)
        val scope = CoroutineScope(Dispatchers.IO)
        val live = LiveVoiceClient(RuntimeEnvironment.getApplication(), store, gemini, scope)
        live.startCallTranscribe()
        awaitListening()
        // Starting again while the first session is live replaces it. After the old socket's
        // delayed close and a further second, the store must still be listening.
        live.startCallTranscribe()
        awaitListening()
        Thread.sleep(1000)
        assertTrue(store.isListening.value)
        live.stop()
        scope.cancel()
    }

    @Test
    @Config(shadows = [LockedAudioRecord::class])
    fun transcribeWithoutMicClosesItsSocket() {
        serveLive()
        val scope = CoroutineScope(Dispatchers.IO)
        val live = LiveVoiceClient(RuntimeEnvironment.getApplication(), store, gemini, scope)
        // The start returns false and shows the locked-mic banner. After a second, listening is
        // still off, so the opened socket does not keep the session alive.
        assertFalse(live.startCallTranscribe())
        assertEquals("Phone dialer locked mic — use Quick Chips or type keywords.", store.statusBanner.value)
        Thread.sleep(1000)
        assertFalse(store.isListening.value)
        scope.cancel()
    }

    @Test
    fun autoTriggerSkipsShortRepeatedAndNonQuestions() {
        val sockets = serveLive()
        feedMicrophone(toneReads = 0)
        val scope = CoroutineScope(Dispatchers.IO)
        val live = LiveVoiceClient(RuntimeEnvironment.getApplication(), store, gemini, scope)
        live.startCallTranscribe()
        awaitListening()

        var heard = 0
        fun callerSays(text: String) {
            // Each message is an inputTranscription from the server. The helper waits for the
            // matching transcript row and then 300 ms more, so a triggered answer has time to
            // appear.
            sockets.last().send("{\"serverContent\":{\"inputTranscription\":{\"text\":\"$text\"}}}")
            heard++
            while (store.transcript.value.size < heard) Thread.sleep(20)
            Thread.sleep(300)
        }
        // Under 3 words, then no question: neither fires; the question after them fires once.
        callerSays("Why Intune?")
        // Has no question, so it does not trigger an answer.
        callerSays("We rolled out Autopilot")
        assertEquals(0, store.answers.value.size)
        callerSays("Can you explain Conditional Access?")
        assertEquals(listOf("auto-question"), store.answers.value.map { it.trigger })
        // The same words heard again, past the 3.2 s throttle, are a repeat of the last trigger.
        Thread.sleep(3300)
        // After the 3.3 s pause these three lines are said again. The short line and the
        // non-question still do not fire, and the question repeats the last trigger, so there is
        // still only one answer.
        callerSays("Why Intune?")
        callerSays("We rolled out Autopilot")
        callerSays("Can you explain Conditional Access?")
        assertEquals(1, store.answers.value.size)
        live.stop()
        scope.cancel()
    }
}

/** An AudioRecord that never initialises, as when the phone's dialer holds the microphone. */
@Implements(AudioRecord::class)
class LockedAudioRecord {
    @Implementation
    fun getState() = AudioRecord.STATE_UNINITIALIZED
}
