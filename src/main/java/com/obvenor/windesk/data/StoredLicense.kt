package com.obvenor.windesk.data

import kotlinx.serialization.Serializable

/**
 * Locally persisted license state: the license key and lease together
 * with the trial counters, serialized as a single document.
 */
@Serializable
internal data class StoredLicense(
    val licenseKey: String? = null,
    val leaseToken: String? = null,
    val lastVerifiedAt: Long? = null,
    val rejectedReason: String? = null,
    // When this device first started the trial.
    val trialStartedAt: Long = System.currentTimeMillis(),
    // How many free-trial answers this device has spent so far.
    val trialAnswersUsed: Int = 0,
)
