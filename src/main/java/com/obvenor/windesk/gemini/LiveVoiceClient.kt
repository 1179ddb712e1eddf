/*
 * Runs live voice sessions over a WebSocket in one of two modes: transcribing a phone call heard
 * through the mic, or a mock interview where the server speaks back as the interviewer. Each start
 * method stops any earlier session, checks the API key and license state, builds a JSON setup
 * message, opens the socket and starts mic capture. The socket sends the setup on open, and every
 * later message goes through handleServerMessage, which writes transcript lines to the store,
 * plays returned audio and may launch an answer through geminiClient. Mic frames go out as base64
 * PCM from an IO coroutine, gated by mute state and voice level, and stop() tears down the audio
 * objects and the socket, including after a socket failure or close.
 */
package com.obvenor.windesk.gemini

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import com.obvenor.windesk.data.AppStore
import com.obvenor.windesk.data.HrPersona
import com.obvenor.windesk.data.HrVoice
import com.obvenor.windesk.data.TranscriptLine
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Holds at most one socket, recorder and track at a time. The start methods and stop() replace
 * them, and callers follow mock-interview state through onMockHrStateChanged and
 * onHrQuestionCompleted.
 */
class LiveVoiceClient(
    private val context: Context,
    private val store: AppStore,
    private val geminiClient: GeminiClient,
    private val scope: CoroutineScope
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * A read timeout of 0 disables it, so an open socket with no server traffic is not dropped;
     * pings every 20 seconds keep the connection alive.
     */
    private val wsClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * Volatile because listener callbacks and the recording coroutine read it from other threads;
     * the callbacks compare their socket against it to ignore sockets that were replaced.
     */
    @Volatile
    private var webSocket: WebSocket? = null
    /**
     * The recording loop runs only while this still refers to its own recorder, so setting it to
     * null or to a new recorder ends that loop.
     */
    private var audioRecord: AudioRecord? = null
    private var recordJob: Job? = null
    private var audioTrack: AudioTrack? = null

    /**
     * Read on every mic frame; while true, frames are dropped and the level shows 0.
     */
    @Volatile
    var isMuted = false

    @Volatile
    var autoMuteOnHrSpeak = true // Mutes the mic while the HR voice is playing in mock mode

    /**
     * True from the first audio chunk of an interviewer turn until turnComplete, an interruption
     * or stop(). In mock mode it also gates the mic when autoMuteOnHrSpeak is set.
     */
    @Volatile
    var hrSpeaking = false
        private set

    /**
     * Chooses the speaker labels and turn handling in handleServerMessage. Each start method sets
     * it before its checks, so it keeps the new value even when the start fails.
     */
    @Volatile
    var isMockHrMode = false
        private set

    /**
     * The normalized rolling caller text that last triggered an auto answer; exactly the same text
     * does not trigger again.
     */
    @Volatile
    private var lastTriggeredNormalized = ""

    /**
     * Time in ms of the last auto-triggered answer, used for a 3.2 second cooldown.
     */
    @Volatile
    private var lastAutoQuestionAt: Long = 0

    /**
     * Called with two flags and a message. The first flag is false when the session ended or
     * failed to start, the second is true while interviewer audio plays, and the message is error
     * text or null.
     */
    var onMockHrStateChanged: ((Boolean, Boolean, String?) -> Unit)? = null

    // Transcripts buffers
    private var currentInputId: String? = null
    /**
     * Id of the interviewer line being built; kept across outputTranscription chunks so one line
     * grows, and cleared at turnComplete.
     */
    private var currentHrId: String? = null
    /**
     * Collects final input fragments in mock mode until the interviewer starts speaking or stop()
     * runs.
     */
    private val currentInputBuffer = StringBuilder()
    private val currentHrBuffer = StringBuilder()
    /**
     * Timestamped final caller utterances from the last 18 seconds, joined into a rolling text for
     * question detection.
     */
    private val recentCallerChunks = mutableListOf<Pair<Long, String>>()

    /**
     * Starts a call-transcription session that sends mic audio and asks for text only. Returns
     * false with a banner when the key or license is missing or the mic cannot be opened.
     */
    fun startCallTranscribe(): Boolean {
        // Ends any running session first, so only one socket and one recorder exist.
        stop()
        isMockHrMode = false
        // Locks on this because handleServerMessage, @Synchronized on the same object, changes
        // this list from the socket thread.
        synchronized(this) { recentCallerChunks.clear() }
        lastTriggeredNormalized = ""
        val settings = store.settings.value
        val apiKey = settings.apiKey.trim()
        if (apiKey.isEmpty()) {
            store.setBanner("Add your Gemini API key in Settings first.")
            return false
        }
        if (!store.licenseManager.getState().active) {
            store.setBanner("License activation required.")
            return false
        }

        // Speakerphone warning while a call is active
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Warns only when the audio mode shows a call or communication session and the speaker
            // is off; otherwise any earlier banner is cleared.
            if ((audioManager.mode == AudioManager.MODE_IN_CALL || audioManager.mode == AudioManager.MODE_IN_COMMUNICATION) && !audioManager.isSpeakerphoneOn) {
                store.setBanner("Put call on Speakerphone so mic hears HR clearly.")
            } else {
                store.setBanner(null)
            }
        } catch (t: Throwable) {
            // Ignore device routing check failures
        }

        // Splits on commas, semicolons or newlines, drops blanks and keeps at most 500 terms; for
        // example "Kotlin, gRPC;\n" gives [Kotlin, gRPC].
        val vocabulary = settings.customVocabulary
            .split(',', ';', '\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(500)

        // Asks for text responses only and sets up input transcription, adding customVocabulary
        // only when there is at least one term.
        val setup = buildJsonObject {
            put("setup", buildJsonObject {
                put("model", "models/gemini-3.5-transcribe-live")
                put("generationConfig", buildJsonObject {
                    putJsonArray("responseModalities") { add(JsonPrimitive("TEXT")) }
                })
                put("inputAudioTranscription", buildJsonObject {
                    put("mode", "SMART")
                    if (vocabulary.isNotEmpty()) {
                        putJsonArray("customVocabulary") {
                            vocabulary.forEach { add(JsonPrimitive(it)) }
                        }
                    }
                })
            })
        }.toString()

        // Opening is asynchronous and the setup goes out only in onOpen; audio is sent only after
        // the mic loop detects voice.
        openSocket(apiKey, setup, startSpeakerAudio = false, initialPrompt = null)
        if (!startMicCapture()) {
            // Closes the socket opened above, so a failed start leaves nothing running.
            stop()
            return false
        }
        return true
    }

    /**
     * Starts a mock interview in which the server speaks as the interviewer in the chosen voice
     * while the user's mic audio and both sides' transcripts flow. Key and license failures are
     * reported only through onMockHrStateChanged, and mic failures through both that callback and
     * a banner.
     */
    fun startMockHr(
        jobDescription: String,
        persona: HrPersona,
        voice: HrVoice,
        includeDocs: Boolean
    ): Boolean {
        // stop() already reports (false, false, null) before the new session begins.
        stop()
        isMockHrMode = true

        val settings = store.settings.value
        val apiKey = settings.apiKey.trim()
        if (apiKey.isEmpty()) {
            onMockHrStateChanged?.invoke(false, false, "Add your Gemini API key in Settings first.")
            return false
        }
        if (!store.licenseManager.getState().active) {
            onMockHrStateChanged?.invoke(false, false, "License activation required.")
            return false
        }

        // Compile Persona Instructions
        val personaDesc = when (persona) {
            // The when must cover every HrPersona value, so adding a persona needs a branch here.
            HrPersona.FRIENDLY -> "You are a warm, encouraging Senior Recruiter. Ask realistic role-fit and behavioral questions, react naturally, and ask relevant follow-ups."
            HrPersona.TECHNICAL -> "You are a sharp Technical Hiring Manager. Probe architecture, trade-offs, metrics, and hands-on depth directly tied to the JD."
            HrPersona.BAR_RAISER -> "You are a rigorous Bar-Raiser interviewer. Challenge vague answers politely and ask for concrete metrics and ownership."
        }

        // Compile Personal Docs Context
        val contextStr = if (includeDocs) {
            // Only enabled docs with content count. Each is capped at 8000 chars and the joined
            // text at 20000, so three full 8000-char docs, about 24000 chars with headers, are cut
            // to 20000.
            val activeDocs = store.docs.value.filter { it.enabled && it.content.isNotBlank() }
            activeDocs.joinToString("\n\n") { "### ${it.title}\n${it.content.take(8000)}" }.take(20000)
        } else ""

        // The job description is capped at 10000 chars, and empty sections are left out.
        val systemPrompt = buildString {
            appendLine(personaDesc)
            appendLine("Target role: ${settings.userRoleProfile}.")
            appendLine("Speak naturally like a real human interviewer on a phone call (no markdown, 1 clear question at a time).")
            if (jobDescription.isNotBlank()) {
                appendLine("\nJob Description:\n${jobDescription.take(10000)}")
            }
            if (contextStr.isNotBlank()) {
                appendLine("\nCandidate Context:\n$contextStr")
            }
        }

        // Live audio session setup
        val setup = buildJsonObject {
            // Requests audio replies in the prebuilt voice voice.voiceName, with the prompt as the
            // system instruction. The two empty transcription objects ask for text of both sides,
            // which handleServerMessage reads as inputTranscription and outputTranscription.
            put("setup", buildJsonObject {
                put("model", "models/gemini-3.8-live")
                put("generationConfig", buildJsonObject {
                    putJsonArray("responseModalities") { add(JsonPrimitive("AUDIO")) }
                    put("speechConfig", buildJsonObject {
                        put("voiceConfig", buildJsonObject {
                            put("prebuiltVoiceConfig", buildJsonObject {
                                put("voiceName", voice.voiceName)
                            })
                        })
                    })
                })
                put("systemInstruction", buildJsonObject {
                    putJsonArray("parts") {
                        add(buildJsonObject { put("text", systemPrompt) })
                    }
                })
                put("inputAudioTranscription", buildJsonObject {})
                put("outputAudioTranscription", buildJsonObject {})
            })
        }.toString()

        // The track is created and playing before the socket opens, so the first audio chunk can
        // be written at once.
        initAudioTrack()
        openSocket(
            apiKey, 
            setup, 
            startSpeakerAudio = true,
            initialPrompt = "Begin the interview now. Greet the candidate briefly and ask your first opening question."
        )

        // startMicCapture has already reported the error; stop() then closes the socket and the
        // track.
        if (!startMicCapture()) {
            stop()
            return false
        }
        onMockHrStateChanged?.invoke(true, false, null)
        return true
    }

    /**
     * Replaces webSocket with a new connection. replaceFirst swaps the first "http" of GEMINI_URL
     * for "ws", so an https base becomes wss.
     */
    private fun openSocket(apiKey: String, setup: String, startSpeakerAudio: Boolean, initialPrompt: String?) {
        val req = Request.Builder()
            .url("${GEMINI_URL.replaceFirst("http", "ws")}/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent?key=$apiKey")
            .build()
        // A socket that stop() or a newer session has replaced no longer touches the session state.
        webSocket = wsClient.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Setup must be the first message; the server replies with setupComplete, which
                // handleServerMessage handles.
                webSocket.send(setup)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Ignores messages from a socket that stop() closed or a newer session replaced.
                if (webSocket !== this@LiveVoiceClient.webSocket) return
                handleServerMessage(text, startSpeakerAudio, initialPrompt)
            }

            // Ends the session as stop() does, releasing the mic and the HR voice, then reports it.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (webSocket !== this@LiveVoiceClient.webSocket) return
                stop()
                // stop() has already reported (false, false, null); this second call adds the
                // error text.
                onMockHrStateChanged?.invoke(false, false, "Live audio socket failed. Check API key and internet.")
            }

            // Replies with close code 1000 to complete the close handshake the server started, then
            // ends the session as stop() does.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                // The close reply goes out even for a stale socket, but only the current socket
                // ends the session.
                if (webSocket !== this@LiveVoiceClient.webSocket) return
                stop()
            }
        })
    }

    @Synchronized
    private fun handleServerMessage(rawText: String, playAudio: Boolean, initialPrompt: String?) {
        // Text that does not parse as a JSON object is dropped.
        val root = runCatching { json.parseToJsonElement(rawText).jsonObject }.getOrElse { return }
        
        // setupComplete marks the session ready. Listening turns on, and in mock mode the opening
        // prompt is sent so the interviewer speaks first.
        if ("setupComplete" in root) {
            store.setListening(true)
            if (!initialPrompt.isNullOrBlank()) {
                sendTextPrompt(initialPrompt)
            }
            return
        }

        // Messages without serverContent stop here.
        val content = root["serverContent"] as? JsonObject ?: return
        
        // Handle Interruption
        if (content["interrupted"]?.jsonPrimitive?.booleanOrNull == true) {
            // Drops queued interviewer audio and clears hrSpeaking so the mic gate opens. The HR
            // buffer is kept, and later text appends to the same line until turnComplete.
            clearPlayback()
            hrSpeaking = false
            if (isMockHrMode) {
                onMockHrStateChanged?.invoke(true, false, null)
            }
        }

        // 1. Interim Transcription Preview
        val interimText = (content["interimInputTranscription"] as? JsonObject)?.get("text")?.jsonPrimitive?.content
        if (!interimText.isNullOrBlank()) {
            // Interim text reuses the open input line id, so each preview is written under the
            // same id and stays not final.
            val id = currentInputId ?: UUID.randomUUID().toString().also { currentInputId = it }
            val speaker = if (isMockHrMode) "you" else "caller"
            store.upsertTranscript(TranscriptLine(id, speaker, interimText.trim(), false))
        }

        // 2. Final Transcription Result
        val finalInputText = (content["inputTranscription"] as? JsonObject)?.get("text")?.jsonPrimitive?.content
        if (!finalInputText.isNullOrBlank()) {
            // Mock mode appends each fragment, so the "you" line shows the whole answer so far;
            // finalizeYouTurn later marks it final.
            if (isMockHrMode) {
                // Accumulate user speech in mock mode until the HR starts speaking
                val id = currentInputId ?: UUID.randomUUID().toString().also { currentInputId = it }
                currentInputBuffer.append(finalInputText)
                store.upsertTranscript(TranscriptLine(id, "you", currentInputBuffer.toString().trim(), false))
            } else {
                // Call mode closes a line on each final fragment, reusing the interim id if there
                // is one, then clears it so the next speech starts a new line.
                val id = currentInputId ?: UUID.randomUUID().toString()
                currentInputId = null
                val cleanText = finalInputText.trim()
                store.upsertTranscript(TranscriptLine(id, "caller", cleanText, true))
                maybeAutoTriggerAnswer(cleanText)
            }
        }

        // 3. Audio Output Chunks
        if (playAudio) {
            // Only audio sessions play model audio. The first chunk of a turn finalizes the user's
            // open line and flags the interviewer as speaking before playback.
            val parts = (content["modelTurn"] as? JsonObject)?.get("parts") as? JsonArray
            parts?.forEach { part ->
                val inlineData = (part as? JsonObject)?.get("inlineData") as? JsonObject
                val base64 = inlineData?.get("data")?.jsonPrimitive?.content
                if (!base64.isNullOrEmpty()) {
                    if (!hrSpeaking) {
                        finalizeYouTurn()
                        hrSpeaking = true
                        onMockHrStateChanged?.invoke(true, true, null)
                    }
                    playPcm24k(base64)
                }
            }
        }

        // 4. Output Transcription (HR response text)
        val outText = (content["outputTranscription"] as? JsonObject)?.get("text")?.jsonPrimitive?.content
        if (!outText.isNullOrBlank()) {
            // Fragments accumulate under one id, so the HR line grows across messages.
            val id = currentHrId ?: UUID.randomUUID().toString().also { currentHrId = it }
            currentHrBuffer.append(outText)
            store.upsertTranscript(TranscriptLine(id, "hr", currentHrBuffer.toString().trim(), false))
        }

        // 5. Turn Complete: finalize the HR line and report the question
        if (content["turnComplete"]?.jsonPrimitive?.booleanOrNull == true) {
            // In call-transcription mode turnComplete is ignored.
            if (isMockHrMode) {
                hrSpeaking = false
                onMockHrStateChanged?.invoke(true, false, null)
                val finalHrText = currentHrBuffer.toString().trim()
                val id = currentHrId
                if (finalHrText.isNotEmpty() && id != null) {
                    store.upsertTranscript(TranscriptLine(id, "hr", finalHrText, true))
                    // Called only when the turn produced text and has an id, and it receives the
                    // whole turn.
                    onHrQuestionCompleted?.invoke(finalHrText)
                }
                currentHrId = null
                currentHrBuffer.clear()
            }
        }
    }

    /**
     * Invoked on the socket thread while handleServerMessage holds the lock.
     */
    var onHrQuestionCompleted: ((String) -> Unit)? = null

    /**
     * Writes the accumulated answer as a final "you" line and resets the buffer. With an empty
     * buffer it only clears the id, so a line that only had interim text keeps its not-final
     * state.
     */
    @Synchronized
    private fun finalizeYouTurn() {
        val yourAnswer = currentInputBuffer.toString().trim()
        val id = currentInputId
        if (yourAnswer.isNotEmpty() && id != null) {
            store.upsertTranscript(TranscriptLine(id, "you", yourAnswer, true))
        }
        currentInputId = null
        currentInputBuffer.clear()
    }

    /**
     * Runs inside handleServerMessage's lock and decides whether recent caller speech is a
     * question. In order it needs: the setting on, at least 3 words in the rolling text, text
     * different from the last trigger, a question mark or cue phrase, and 3.2 s since the last
     * trigger.
     */
    private fun maybeAutoTriggerAnswer(utterance: String) {
        if (!store.settings.value.autoDetectQuestions) return
        val now = System.currentTimeMillis()
        recentCallerChunks.add(now to utterance)
        // Drops chunks older than 18 s. At now=20000 a chunk from 1500 (18500 old) goes, and one
        // from 2500 (17500 old) stays.
        recentCallerChunks.removeAll { now - it.first > 18_000L }
        val rolling = recentCallerChunks.joinToString(" ") { it.second }.trim()
        
        // A rolling text such as "tell me" has only 2 words and returns here even though it
        // matches a cue.
        if (rolling.split(Regex("\\s+")).size < 3) return
        val normalized = rolling.lowercase().replace(Regex("\\s+"), " ")
        if (normalized == lastTriggeredNormalized) return

        val utteranceLower = utterance.lowercase()
        val rollingLower = rolling.lowercase()
        val interviewQuestionRegex = Regex(
            """\b(can you|could you|would you|what is|what are|what was|what's|how do|how did|how would|why did|why do|when did|tell me|walk me through|walk us through|explain|have you|did you|do you|are you|difference between|compare|describe|share an example|your experience|troubleshoot|scenario|familiar with)\b"""
        )
        // The cue regex is tested on the latest utterance and on the rolling text, so a cue spoken
        // in an earlier chunk still counts.
        val questionLikely = utterance.contains('?') || interviewQuestionRegex.containsMatchIn(utteranceLower) || interviewQuestionRegex.containsMatchIn(rollingLower)
        if (!questionLikely) return
        // A question blocked by the cooldown leaves the chunks in place, so the next utterance can
        // retry with them.
        if (now - lastAutoQuestionAt < 3200L) return

        lastAutoQuestionAt = now
        lastTriggeredNormalized = normalized
        
        // Utterances of 4 or more words are sent alone; shorter ones send the rolling text, so
        // "why?" after "you left your last job" sends "you left your last job why?".
        val questionForAnswer = if (utterance.split(Regex("\\s+")).size >= 4) utterance else rolling
        recentCallerChunks.clear()
        // The answer streams in scope, off the socket thread.
        scope.launch { geminiClient.streamAnswer("auto-question", questionForAnswer) }
    }

    /**
     * Sends text as realtime input; without a socket nothing is sent.
     */
    fun sendTextPrompt(text: String) {
        val msg = buildJsonObject {
            put("realtimeInput", buildJsonObject {
                put("text", text)
            })
        }.toString()
        webSocket?.send(msg)
    }

    // Captures 16 kHz mono PCM and streams it from the IO dispatcher
    private fun startMicCapture(): Boolean {
        // 16 kHz matches the rate in sendPcm16's mime type. The minimum buffer is at least 3200
        // bytes (100 ms of 16-bit mono), and the recorder gets twice that.
        val sampleRate = 16000
        val minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(3200)

        // Sources are tried in this order; one that throws or does not initialize is released and
        // the next is tried.
        val attempts = listOf(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.MIC
        )

        val recorder = attempts.firstNotNullOfOrNull { source ->
            runCatching {
                AudioRecord(
                    source, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBuffer * 2
                )
            }.getOrNull()?.let { candidate ->
                if (candidate.state == AudioRecord.STATE_INITIALIZED) {
                    candidate
                } else {
                    candidate.release()
                    null
                }
            }
        }

        if (recorder == null) {
            val msg = "Phone dialer locked mic — use Quick Chips or type keywords."
            store.setBanner(msg)
            onMockHrStateChanged?.invoke(false, false, msg)
            return false
        }

        // Set before the loop starts, because the loop runs only while audioRecord is this
        // recorder.
        audioRecord = recorder
        try {
            recorder.startRecording()
            recordJob = scope.launch(Dispatchers.IO) {
                // 1600 samples is 100 ms at 16 kHz.
                val pcm = ShortArray(1600)
                var spoke = false
                var lastVoiceAt = 0L
                var suspiciousSilenceReads = 0
                
                while (isActive && audioRecord == recorder) {
                    val read = recorder.read(pcm, 0, pcm.size)
                    // Error codes and empty reads go straight to the next read.
                    if (read <= 0) continue
                    
                    // Gate the mic while muted or while the HR voice is playing
                    // While gated, frames are dropped and never sent. If speech was in progress,
                    // one audioStreamEnd is sent so the server closes the user's turn instead of
                    // waiting for more audio.
                    val activeMuteLock = isMuted || (isMockHrMode && autoMuteOnHrSpeak && hrSpeaking)
                    
                    if (activeMuteLock) {
                        store.setMicLevel(0f)
                        if (spoke) {
                            spoke = false
                            sendAudioStreamEnd()
                        }
                        continue
                    }
                    
                    // RMS with samples scaled to -1..1; a constant amplitude of 328 gives about
                    // 0.01, above the 0.008 voice threshold.
                    var sumSq = 0.0
                    for (i in 0 until read) {
                        val n = pcm[i] / 32768.0
                        sumSq += n * n
                    }
                    val rms = sqrt(sumSq / read).toFloat()
                    // Zero RMS means an all-zero frame. After 35 such reads in a row the banner is
                    // shown once in call mode, because the count keeps rising past 35.
                    if (rms == 0f) {
                        suspiciousSilenceReads++
                        if (suspiciousSilenceReads == 35 && !isMockHrMode) {
                            store.setBanner("Dialer muted background mic — turn on Speakerphone or use Quick Chips.")
                        }
                    } else {
                        suspiciousSilenceReads = 0
                    }
                    // Level is RMS times 8 capped at 1, so an RMS of 0.125 or more shows full.
                    store.setMicLevel((rms * 8).coerceIn(0f, 1f))

                    val now = System.currentTimeMillis()
                    val hasVoice = rms >= 0.008f
                    // Voiced frames are sent. After voice, quiet frames are still sent for 650 ms
                    // so trailing speech is kept, then one audioStreamEnd closes the turn; quiet
                    // frames before any voice are never sent.
                    if (hasVoice) {
                        spoke = true
                        lastVoiceAt = now
                        sendPcm16(pcm, read)
                    } else if (spoke) {
                        sendPcm16(pcm, read)
                        if (now - lastVoiceAt >= 650L) {
                            spoke = false
                            sendAudioStreamEnd()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // startRecording or the launch failed, so the recorder is released and cleared before
            // the error is reported.
            recorder.release()
            audioRecord = null
            val msg = "Mic unavailable during call — use Quick Chips or keyword box."
            store.setBanner(msg)
            onMockHrStateChanged?.invoke(false, false, msg)
            return false
        }
        return true
    }

    /**
     * Writes each sample as 16-bit little-endian, low byte first; -2 (0xFFFE) becomes FE FF. The
     * bytes are then sent as base64 JSON.
     */
    private fun sendPcm16(samples: ShortArray, count: Int) {
        val bytes = ByteArray(count * 2)
        for (i in 0 until count) {
            val v = samples[i].toInt()
            bytes[i * 2] = (v and 0xFF).toByte()
            bytes[i * 2 + 1] = (v ushr 8 and 0xFF).toByte()
        }
        val b64 = Base64.getEncoder().encodeToString(bytes)
        val msg = buildJsonObject {
            put("realtimeInput", buildJsonObject {
                put("audio", buildJsonObject {
                    put("mimeType", "audio/pcm;rate=16000")
                    put("data", b64)
                })
            })
        }.toString()
        webSocket?.send(msg)
    }

    /**
     * Tells the server the user's audio has paused, so it can close the turn.
     */
    private fun sendAudioStreamEnd() {
        val msg = buildJsonObject {
            put("realtimeInput", buildJsonObject { put("audioStreamEnd", true) })
        }.toString()
        webSocket?.send(msg)
    }

    /**
     * Builds a 24 kHz mono 16-bit streaming track. The buffer is at least 4800 bytes (100 ms at
     * this rate), doubled.
     */
    private fun initAudioTrack() {
        val outRate = 24000
        val trackMin = AudioTrack.getMinBufferSize(
            outRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(4800)
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(outRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(trackMin * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        // Started before any data arrives, so in stream mode each write is played as soon as it is
        // queued.
        track.play()
        audioTrack = track
    }

    private fun playPcm24k(b64: String) {
        val bytes = Base64.getDecoder().decode(b64)
        // In stream mode write blocks until all bytes are queued, so the socket thread, still
        // holding the lock, keeps pace with playback.
        audioTrack?.write(bytes, 0, bytes.size)
    }

    /**
     * pause must come before flush, because flush discards queued data only on a paused or stopped
     * track; play resumes so later chunks are heard.
     */
    private fun clearPlayback() {
        runCatching {
            audioTrack?.pause()
            audioTrack?.flush()
            audioTrack?.play()
        }
    }

    /**
     * Tears down the recording coroutine, recorder, socket and track, ignoring their errors. It
     * then resets store state, finalizes any open user answer and reports (false, false, null) on
     * every call, even when nothing was running.
     */
    fun stop() {
        recordJob?.cancel(); recordJob = null
        runCatching { audioRecord?.stop(); audioRecord?.release() }; audioRecord = null
        // Clearing webSocket makes any later callbacks from this socket be ignored.
        runCatching { webSocket?.close(1000, "Stopped") }; webSocket = null
        runCatching { audioTrack?.stop(); audioTrack?.release() }; audioTrack = null
        store.setListening(false)
        store.setMicLevel(0f)
        hrSpeaking = false
        finalizeYouTurn()
        onMockHrStateChanged?.invoke(false, false, null)
    }
}
