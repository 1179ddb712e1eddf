/*
 * Serializable call note pairing a Markdown summary with transcript text; createdAt defaults to
 * current epoch milliseconds.
 */
package com.obvenor.windesk.data

import kotlinx.serialization.Serializable

@Serializable
data class CallNoteRecord(
    val id: String,
    val title: String,
    val summaryMarkdown: String,
    val transcriptText: String,
    val createdAt: Long = System.currentTimeMillis(),
)
