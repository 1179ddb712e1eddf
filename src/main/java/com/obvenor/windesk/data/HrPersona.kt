/*
 * Enumerates interviewer personas, each pairing a constant with a display label.
 */
package com.obvenor.windesk.data

enum class HrPersona(val label: String) {
    FRIENDLY("Friendly Recruiter"),
    TECHNICAL("Technical Hiring Manager"),
    BAR_RAISER("Tough Bar-Raiser")
}
