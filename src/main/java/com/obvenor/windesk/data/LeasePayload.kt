/*
 * Holds a license lease record for kotlinx serialization, and every field has a default, so
 * decoding tolerates missing keys.
 */
package com.obvenor.windesk.data

import kotlinx.serialization.Serializable

@Serializable
data class LeasePayload(
    val licenseId: String = "",
    val email: String = "",
    val plan: String = "pro",
    val machineId: String = "",
    val issuedAt: Long = 0L,
    val leaseExpiresAt: Long = 0L,
    val seatsUsed: Int = 1,
    val maxSeats: Int = 1
)
