/*
 * Cleanup for a Compose effect that detaches both mock HR callbacks from the live voice client by
 * setting them to null.
 */
package com.obvenor.windesk.ui

import androidx.compose.runtime.DisposableEffectResult
import com.obvenor.windesk.gemini.LiveVoiceClient

internal class LiveVoiceDisposable(private val liveVoice: LiveVoiceClient) : DisposableEffectResult {
    override fun dispose() {
        liveVoice.onMockHrStateChanged = null
        liveVoice.onHrQuestionCompleted = null
    }
}
