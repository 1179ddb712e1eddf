/*
 * Serializable record of a question and its answer, with streaming and error state.
 */
package com.obvenor.windesk.data

import kotlinx.serialization.Serializable

/**
 * Timestamp defaults to creation time in epoch milliseconds.
 */
@Serializable
data class AnswerCard(
    val id: String,
    val trigger: String,
    val question: String,
    val answer: String,
    val isStreaming: Boolean = false,
    val timestamp: Long = System.currentTimeMillis(),
    val error: String? = null
)
