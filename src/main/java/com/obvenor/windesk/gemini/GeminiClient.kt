/*
 * Sends prompts to a Gemini interactions endpoint over OkHttp and turns its server-sent event
 * stream into text. streamAnswer checks the license and API key held by AppStore, records trial
 * usage, builds a prompt from recent transcript lines, then tries candidate models in turn,
 * pushing each partial AnswerCard to the store and the optional callback.
 * generateSummaryOrScorecard makes one streamed request and saves the collected Markdown as a
 * CallNoteRecord. The shared activeCall field lets a new streamAnswer cancel the one still in
 * flight.
 */
package com.obvenor.windesk.gemini

import com.obvenor.windesk.data.AnswerCard
import com.obvenor.windesk.data.AppStore
import com.obvenor.windesk.data.CallNoteRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The Gemini API's base URL; the JVM system property windesk.gemini.url points the app elsewhere. */
internal val GEMINI_URL: String get() = System.getProperty("windesk.gemini.url", "https://generativelanguage.googleapis.com")

class GeminiClient(private val store: AppStore) {
  private val json = Json { ignoreUnknownKeys = true }
  // Base client; streamAnswer derives a copy with a 6-second read timeout per attempt, while
  // summaries use the 15-second read timeout set here.
  private val http = OkHttpClient.Builder()
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .build()

  // Volatile because streamAnswer runs on IO threads, and a later call on another thread must see
  // the current call in order to cancel it.
  @Volatile
  private var activeCall: Call? = null

  suspend fun streamAnswer(
    trigger: String,
    question: String,
    screenshotJpegBase64: String? = null,
    onCardUpdate: ((AnswerCard) -> Unit)? = null,
  ): AnswerCard = withContext(Dispatchers.IO) {
    // New trigger supersedes any in-flight stream: the latest question wins.
    activeCall?.cancel()

    // The same id is carried through every copy of the card, so each upsert below refers to this
    // one answer.
    val cardId = UUID.randomUUID().toString()
    var card = AnswerCard(cardId, trigger, question, "", true)

    // The license check comes first, so an inactive license returns with an error before the key
    // check, trial usage or any network call.
    val licenseState = store.licenseManager.getState()
    if (!licenseState.active) {
      card = card.copy(
        isStreaming = false,
        error = licenseState.message ?: "License activation required in License tab."
      )
      store.refreshLicense(licenseState)
      store.upsertAnswer(card)
      onCardUpdate?.invoke(card)
      return@withContext card
    }

    // Settings are read once, so changes made while this answer streams do not affect it.
    val snapshot = store.settings.value
    val apiKey = snapshot.apiKey.trim()
    if (apiKey.isEmpty()) {
      card = card.copy(isStreaming = false, error = "Add your Gemini API key in Settings first.")
      store.upsertAnswer(card)
      onCardUpdate?.invoke(card)
      return@withContext card
    }

    // Trial usage is recorded before any request is sent, so an answer whose requests all fail
    // still counts as used.
    val updatedState = store.licenseManager.recordTrialUsage()
    store.refreshLicense(updatedState)
    // Publishes the empty, still-streaming card so a placeholder can appear before the first
    // token.
    store.upsertAnswer(card)
    onCardUpdate?.invoke(card)

    val transcriptSnapshot = store.transcript.value
    // With 40 messages only the last 16 are sent; with none, the joined text is blank and the
    // placeholder line is used instead.
    val ctxMessages = transcriptSnapshot.takeLast(16)
    val transcriptText = ctxMessages.joinToString("\n") { msg ->
      val who = if (msg.speaker == "you") "[You]" else "[Caller]"
      "$who: ${msg.text}"
    }.ifBlank { "(No prior transcript yet.)" }

    val promptText = if (screenshotJpegBase64 != null) {
      "Recent Call Context:\n$transcriptText\n\nRequest:\n$question\n\nExamine the screenshot carefully and give a concise, first-person speakable answer."
    } else {
      "Recent Call Context:\n$transcriptText\n\nQuestion / Topic:\n$question\n\nGive a crisp, first-person speakable answer right now."
    }

    // Candidate models, primary first → fallbacks.
    val primaryModel = snapshot.answerModel.ifBlank { "gemini-3.5-flash-lite" }
    // distinct drops repeats: a primary of gemini-3.5-flash-lite gives two attempts, lite then
    // flash, while any other primary gives three.
    val candidates = listOf(primaryModel, "gemini-3.5-flash-lite", "gemini-3.5-flash").distinct()
    val systemInstruction = store.buildSystemInstruction()
    var lastError: String? = null

    for (model in candidates) {
      // Each model's answer starts afresh, so a fallback never continues an earlier model's partial text.
      card = card.copy(answer = "")
      // Both fallback names count as lite and get the minimal thinking level; any other configured
      // model gets low.
      val isLite = model == "gemini-3.5-flash-lite" || model == "gemini-3.5-flash"
      val thinking = if (isLite) "minimal" else "low"

      val body = buildJsonObject {
        put("model", model)
        put("store", false)
        put("stream", true)
        put("system_instruction", systemInstruction)
        // With a screenshot, input is an array holding the image part and then the text part;
        // without one it is the plain prompt string.
        if (screenshotJpegBase64 != null) {
          put(
            "input",
            buildJsonArray {
              add(
                buildJsonObject {
                  put("type", "image")
                  put("data", screenshotJpegBase64)
                  put("mime_type", "image/jpeg")
                  put("resolution", "medium")
                },
              )
              add(
                buildJsonObject {
                  put("type", "text")
                  put("text", promptText)
                },
              )
            },
          )
        } else {
          put("input", promptText)
        }
        putJsonObject("generation_config") {
          put("thinking_level", thinking)
          put("max_output_tokens", 450)
        }
      }.toString()

      val req = Request.Builder()
        .url("$GEMINI_URL/v1beta/interactions")
        .addHeader("Content-Type", "application/json")
        .addHeader("x-goog-api-key", apiKey)
        .post(body.toRequestBody("application/json".toMediaType()))
        .build()

      // Shorter read timeout per model attempt before falling back to the next one.
      val client = http.newBuilder().readTimeout(6, TimeUnit.SECONDS).build()
      // activeCall is set before execute blocks, so a newer streamAnswer can cancel this attempt
      // mid-stream.
      val call = client.newCall(req)
      activeCall = call

      try {
        call.execute().use { resp ->
          if (!resp.isSuccessful) {
            val err = resp.body?.string().orEmpty()
            lastError = "HTTP ${resp.code}: ${err.take(180)}"
            // Only retry on timeout, rate-limit and server errors.
            if (resp.code in listOf(408, 429, 500, 503)) return@use
            card = card.copy(isStreaming = false, error = lastError)
            store.upsertAnswer(card)
            onCardUpdate?.invoke(card)
            return@withContext card
          }

          // Reads the stream line by line; only lines starting with data: carry an event payload.
          val source = resp.body!!.byteStream()
          val reader = BufferedReader(InputStreamReader(source, Charsets.UTF_8))
          var gotToken = false
          while (true) {
            val line = reader.readLine() ?: break
            if (!line.startsWith("data:")) continue
            val payload = line.removePrefix("data:").trim()
            if (payload.isEmpty() || payload == "[DONE]") continue

            // Payloads that are not JSON objects are skipped instead of failing the stream.
            val obj = runCatching { json.parseToJsonElement(payload).jsonObject }.getOrNull() ?: continue
            val eventType = obj["event_type"]?.jsonPrimitive?.content ?: continue
            // Only step.delta events whose delta type is text add to the answer; all other events
            // are ignored.
            if (eventType != "step.delta") continue
            val delta = obj["delta"] as? JsonObject ?: continue
            val deltaType = delta["type"]?.jsonPrimitive?.content ?: continue
            if (deltaType != "text") continue

            val t = delta["text"]?.jsonPrimitive?.content ?: ""
            if (t.isEmpty()) continue
            gotToken = true
            card = card.copy(answer = card.answer + t)
            // Progressive render on every token.
            store.upsertAnswer(card)
            onCardUpdate?.invoke(card)
          }
          // Because the answer was reset for this model, text here came from this attempt;
          // otherwise the empty stream is noted and the next model is tried.
          if (gotToken || card.answer.isNotEmpty()) {
            card = card.copy(isStreaming = false)
            store.upsertAnswer(card)
            onCardUpdate?.invoke(card)
            return@withContext card
          }
          lastError = "Model $model returned empty stream."
        }
      } catch (e: Exception) {
        // A cancelled call means a newer streamAnswer took over, so the partial answer is kept
        // without an error; other exceptions, such as a 6-second read timeout, fall through to the
        // next model.
        if (call.isCanceled()) {
          // Cancelled by a newer trigger — stop quietly, no error banner.
          card = card.copy(isStreaming = false)
          store.upsertAnswer(card)
          onCardUpdate?.invoke(card)
          return@withContext card
        }
        lastError = e.message ?: "Request failed"
      }
    }

    // Reached only when every candidate failed or streamed nothing; the last recorded failure
    // becomes the card's error.
    card = card.copy(isStreaming = false, error = lastError ?: "Failed to stream answer.")
    store.upsertAnswer(card)
    onCardUpdate?.invoke(card)
    card
  }

  // Unlike streamAnswer there is no license check, no model fallback and no cancellation; failures
  // are thrown to the caller. Only prompt is sent, while transcriptText is just stored on the
  // record.
  suspend fun generateSummaryOrScorecard(title: String, prompt: String, transcriptText: String): CallNoteRecord = withContext(Dispatchers.IO) {
    val apiKey = store.settings.value.apiKey.trim()
    if (apiKey.isEmpty()) throw IllegalArgumentException("Missing Gemini API key.")
    val body = buildJsonObject {
      put("model", "gemini-3.5-flash-lite")
      put("store", false)
      put("stream", true)
      put("system_instruction", "Create clear, structured Markdown notes. Cite only facts from the transcript.")
      put("input", prompt)
      putJsonObject("generation_config") {
        put("thinking_level", "minimal")
        put("max_output_tokens", 1400)
      }
    }.toString()
    val req = Request.Builder()
      .url("$GEMINI_URL/v1beta/interactions")
      .addHeader("Content-Type", "application/json")
      .addHeader("x-goog-api-key", apiKey)
      .post(body.toRequestBody("application/json".toMediaType()))
      .build()

    val out = StringBuilder()
    // This call is never stored in activeCall, so a new streamAnswer cannot cancel a summary in
    // progress.
    http.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw IllegalStateException("Summary failed (HTTP ${resp.code}): ${resp.body?.string()?.take(200)}")
      val reader = BufferedReader(InputStreamReader(resp.body!!.byteStream(), Charsets.UTF_8))
      while (true) {
        val line = reader.readLine() ?: break
        if (!line.startsWith("data:")) continue
        val payload = line.removePrefix("data:").trim()
        // Empty and [DONE] payloads are not filtered first; they fail to parse and are skipped
        // here.
        val obj = runCatching { json.parseToJsonElement(payload).jsonObject }.getOrNull() ?: continue
        if (obj["event_type"]?.jsonPrimitive?.content != "step.delta") continue
        val delta = obj["delta"] as? JsonObject ?: continue
        if (delta["type"]?.jsonPrimitive?.content == "text") {
          out.append(delta["text"]?.jsonPrimitive?.content ?: "")
        }
      }
    }
    val record = CallNoteRecord(
      id = UUID.randomUUID().toString(),
      title = title,
      summaryMarkdown = out.toString().trim().ifEmpty { "No summary generated." },
      transcriptText = transcriptText,
    )
    // The note is added to the store before the record is returned.
    store.addNote(record)
    record
  }
}
