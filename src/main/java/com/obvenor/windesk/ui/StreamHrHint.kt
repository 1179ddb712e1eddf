/*
 * Asks Gemini to stream an answer to the question, passing "hr-hint" first.
 */
package com.obvenor.windesk.ui

import com.obvenor.windesk.gemini.GeminiClient

internal suspend fun streamHrHint(gemini: GeminiClient, question: String) {
    gemini.streamAnswer("hr-hint", question)
}
