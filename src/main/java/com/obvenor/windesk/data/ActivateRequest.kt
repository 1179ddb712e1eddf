/*
 * Serializable activation request; all four string fields are required and non-null.
 */
package com.obvenor.windesk.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ActivateRequest(
    val licenseKey: String,
    val machineId: String,
    val hostname: String,
    val appVersion: String,
)
