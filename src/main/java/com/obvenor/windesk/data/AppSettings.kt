/*
 * Holds the app's settings as one immutable, serializable value with a default for every field, so
 * a new instance needs no arguments.
 */
package com.obvenor.windesk.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fills any field missing from decoded input with its default here; change
 * values through copy().
 */
@Serializable
data class AppSettings(
    val apiKey: String = "",
    val activeRoleId: String = "m365-admin",
    val answerModel: String = "gemini-3.5-flash-lite",
    val userRoleProfile: String = "Microsoft 365 & Entra ID Administrator",
    val speakingStyle: String = "Give me a crisp 1-sentence direct answer first, then 2-3 short spoken bullet points with concrete metrics.",
    val customVocabulary: String = "Microsoft 365, Entra ID, Intune, Conditional Access, Autopilot, Exchange Online, SPF, DKIM, DMARC",
    val stealthFlagSecure: Boolean = true,
    val overlayOpacity: Float = 0.94f,
    val autoDetectQuestions: Boolean = true
)
