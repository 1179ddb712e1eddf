/*
 * Serializable text document, enabled by default, optionally tied to a roleId, stamped with epoch
 * milliseconds.
 */
package com.obvenor.windesk.data

import kotlinx.serialization.Serializable

@Serializable
data class ContextDoc(
    val id: String,
    val title: String,
    val content: String,
    val enabled: Boolean = true,
    val roleId: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
)
