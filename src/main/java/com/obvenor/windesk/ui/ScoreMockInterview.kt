/*
 * Builds a scoring prompt from the transcript, the chosen persona and the job description, sends
 * it to Gemini, and reports success or failure through the callbacks.
 */
package com.obvenor.windesk.ui

import androidx.compose.runtime.MutableState
import com.obvenor.windesk.data.HrPersona
import com.obvenor.windesk.data.TranscriptLine
import com.obvenor.windesk.gemini.GeminiClient
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun scoreMockInterview(
    transcript: List<TranscriptLine>,
    gemini: GeminiClient,
    persona: MutableState<HrPersona>,
    jd: MutableState<String>,
    onScoreSaved: () -> Unit,
    scoring: MutableState<Boolean>,
    onError: (String) -> Unit,
) {
    // Each line becomes "speaker: text" and lines are joined with newlines, so two lines give "HR:
    // Hi" and "Me: Hello" on separate rows.
    val transcriptText = transcript.joinToString(separator = "\n") { "${it.speaker}: ${it.text}" }
    val title = "Mock HR (${persona.value.label})"
    val prompt =
        "Score this ${persona.value.label} mock interview out of 10 against the JD. " +
                "List Strengths, Gaps, and Improved Sample Answers.\n\nJD:\n${jd.value}\n\nTranscript:\n$transcriptText"

    // A failure skips onScoreSaved and is passed to onError; cancellation is passed on. Either way
    // scoring is cleared.
    runCatching {
        // The returned value is not used here; success only triggers onScoreSaved.
        gemini.generateSummaryOrScorecard(
            title,
            prompt,
            transcriptText,
        )
    }.onSuccess {
        onScoreSaved()
    }.onFailure {
        scoring.value = false
        if (it is CancellationException) throw it
        // A failure whose message is null falls back to the fixed text.
        onError(it.message ?: "Scoring failed.")
    }
    scoring.value = false
}
