/*
 * Serializable key fields; every property has a default, so decoding accepts input that omits any
 * of them.
 */
package com.obvenor.windesk.data

import kotlinx.serialization.Serializable

@Serializable internal data class KeyPayload(
    val id: String = "", val email: String = "", val plan: String = "pro",
    val issuedAt: Long = 0, val expiresAt: Long? = null,
    val maxSeats: Int = 1, val machineId: String? = null
)
