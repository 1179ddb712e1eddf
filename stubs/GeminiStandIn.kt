// Stand-in for Google's Gemini API, which these machines cannot reach: not the real service, no model
// and no speech recogniser. It speaks the two protocols as GeminiClient and LiveVoiceClient read them,
// on 127.0.0.1, and computes each reply from what it is sent. Point the app at it with the JVM system
// property windesk.gemini.url = url.
package com.obvenor.windesk.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.Closeable
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.PI
import kotlin.math.sin

class GeminiStandIn : Closeable {
    private val server = MockWebServer()
    private val callerLines = ConcurrentLinkedQueue<String>()

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(): GeminiStandIn = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Queues what the person on the call says; each user audio turn is heard as the next line. */
    fun callerSays(vararg lines: String) {
        callerLines.addAll(lines)
    }

    /**
     * Unlike the real service, any non-blank key is accepted; only a missing or blank key gives
     * 403.
     */
    override fun close() = server.shutdown()

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        return when (url.encodedPath) {
            "/v1beta/interactions" ->
                if (request.getHeader("x-goog-api-key").isNullOrBlank()) errorReply(403, "API key missing", "PERMISSION_DENIED")
                else interaction(Json.parseToJsonElement(request.body.readUtf8()).jsonObject)
            "/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent" ->
                if (url.queryParameter("key").isNullOrBlank()) errorReply(403, "API key missing", "PERMISSION_DENIED")
                else MockResponse().withWebSocketUpgrade(LiveSession())
            else -> errorReply(404, "No route for ${url.encodedPath}", "NOT_FOUND")
        }
    }

    private fun errorReply(code: Int, message: String, status: String) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(buildJsonObject { putJsonObject("error") { put("code", code); put("message", message); put("status", status) } }.toString())

    /** Streams a reply naming the model and the request's question, or else its first prompt line. */
    private fun interaction(body: JsonObject): MockResponse {
        val model = body["model"]?.jsonPrimitive?.content.orEmpty()
        // Only these two fixed model names are known here; the real service answers from its own
        // model list.
        if (model !in MODELS) return errorReply(404, "models/$model is not found", "NOT_FOUND")
        val input = when (val i = body["input"]) {
            is JsonPrimitive -> i.content
            is JsonArray -> i.map { it.jsonObject }.firstOrNull { it["type"]?.jsonPrimitive?.content == "text" }
                ?.get("text")?.jsonPrimitive?.content.orEmpty()
            else -> ""
        }
        val lines = input.lines().map { it.trim() }
        val asked = lines.indexOfFirst { it == "Question / Topic:" || it == "Request:" }
        val topic = if (asked >= 0) lines.getOrElse(asked + 1) { "" } else lines.firstOrNull { it.isNotEmpty() }.orEmpty()
        val words = "$model on \"$topic\": ${input.length} characters read.".split(" ")
        val events = words.chunked(3).mapIndexed { i, chunk ->
            val text = chunk.joinToString(" ") + if (i < (words.size - 1) / 3) " " else ""
            "data: " + buildJsonObject {
                put("event_type", "step.delta")
                putJsonObject("delta") { put("type", "text"); put("text", text) }
            } + "\n\n"
        }
        return MockResponse().setHeader("Content-Type", "text/event-stream").setBody(events.joinToString(""))
    }

    /** One Live API connection: TEXT modality transcribes the caller, AUDIO modality also voices an HR. */
    private inner class LiveSession : WebSocketListener() {
        private var audioReply = false
        private var instruction = ""
        private var audioBytes = 0
        private var hrTurns = 0

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = Json.parseToJsonElement(text).jsonObject
            msg["setup"]?.jsonObject?.let { setup ->
                val modalities = setup["generationConfig"]?.jsonObject?.get("responseModalities")?.jsonArray
                audioReply = modalities?.any { it.jsonPrimitive.content == "AUDIO" } == true
                instruction = setup["systemInstruction"]?.jsonObject?.get("parts")?.jsonArray
                    ?.joinToString("\n") { it.jsonObject["text"]?.jsonPrimitive?.content.orEmpty() }.orEmpty()
                webSocket.send("""{"setupComplete":{}}""")
                return
            }
            val input = msg["realtimeInput"]?.jsonObject ?: return
            input["audio"]?.jsonObject?.get("data")?.jsonPrimitive?.content?.let {
                audioBytes += Base64.getDecoder().decode(it).size
            }
            if (input["audioStreamEnd"]?.jsonPrimitive?.content == "true" && audioBytes > 0) {
                // 16 kHz, 16-bit mono: 32 bytes a millisecond.
                val heard = callerLines.poll() ?: "(${audioBytes / 32} ms of audio heard)"
                audioBytes = 0
                val half = heard.split(" ").let { it.take((it.size + 1) / 2).joinToString(" ") }
                webSocket.send(serverContent { putJsonObject("interimInputTranscription") { put("text", half) } })
                webSocket.send(serverContent { putJsonObject("inputTranscription") { put("text", heard) } })
                if (audioReply) hrSpeaks(webSocket)
            }
            if (input["text"] != null && audioReply) hrSpeaks(webSocket)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        private fun hrSpeaks(webSocket: WebSocket) {
            hrTurns++
            val role = Regex("Target role: (.*?)\\.?$", RegexOption.MULTILINE).find(instruction)?.groupValues?.get(1) ?: "this"
            val question = "Question $hrTurns for the $role role: can you walk me through a project you led?"
            webSocket.send(serverContent {
                putJsonObject("modelTurn") {
                    putJsonArray("parts") {
                        add(buildJsonObject {
                            putJsonObject("inlineData") { put("mimeType", "audio/pcm;rate=24000"); put("data", tone(question.length)) }
                        })
                    }
                }
            })
            webSocket.send(serverContent { putJsonObject("outputTranscription") { put("text", question) } })
            webSocket.send(serverContent { put("turnComplete", true) })
        }
    }

    private fun serverContent(build: JsonObjectBuilder.() -> Unit) =
        buildJsonObject { putJsonObject("serverContent", build) }.toString()

    /** A 440 Hz tone, 10 ms a character of what is said, as base64 24 kHz 16-bit little-endian PCM. */
    private fun tone(chars: Int): String {
        val samples = chars * 240
        val bytes = ByteArray(samples * 2)
        for (i in 0 until samples) {
            val v = (sin(2 * PI * 440 * i / 24000) * 8000).toInt()
            bytes[2 * i] = (v and 0xFF).toByte()
            bytes[2 * i + 1] = (v shr 8 and 0xFF).toByte()
        }
        return Base64.getEncoder().encodeToString(bytes)
    }

    private companion object {
        val MODELS = setOf("gemini-3.5-flash-lite", "gemini-3.5-flash")
    }
}
