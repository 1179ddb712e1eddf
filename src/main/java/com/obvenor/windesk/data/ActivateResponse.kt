/*
 * Serializable activation reply; both fields default to null, so either may be absent when
 * decoded.
 */
package com.obvenor.windesk.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ActivateResponse(
    val leaseToken: String? = null,
    val error: String? = null,
)
