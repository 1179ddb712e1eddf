/*
 * Holds one license snapshot as an immutable serializable value; its defaults describe an active
 * trial with 15 answers and 7 days left.
 */
package com.obvenor.windesk.data

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input fall back to these defaults.
 */
@Serializable
data class LicenseState(
    val status: String = "trial",
    val plan: String = "trial",
    val email: String? = null,
    val keyMask: String? = null,
    val expiresAt: Long? = null,
    val machineId: String = "",
    val seatsUsed: Int? = null,
    val maxSeats: Int? = null,
    val leaseExpiresAt: Long? = null,
    val source: String = "online",
    val trialAnswersUsed: Int = 0,
    val trialAnswersLimit: Int = 15,
    val trialDaysLeft: Int = 7,
    val active: Boolean = true,
    val message: String? = null
)
