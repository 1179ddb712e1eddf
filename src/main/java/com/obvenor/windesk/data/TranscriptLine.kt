package com.obvenor.windesk.data

/**
 * One transcript row: speaker is "caller", "you" or "hr"; isFinal is false while the row is still
 * being updated by interim results.
 */
data class TranscriptLine(
    val id: String,
    val speaker: String,
    val text: String,
    val isFinal: Boolean,
)
