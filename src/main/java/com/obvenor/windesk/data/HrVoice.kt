/*
 * Enumerates selectable voices; voiceName holds the bare name, while label adds a parenthesized
 * tone description for display.
 */
package com.obvenor.windesk.data

enum class HrVoice(val voiceName: String, val label: String) {
    AOEDE("Aoede",   "Aoede (Warm, Clear)"),
    KORE("Kore",     "Kore (Composed, Crisp)"),
    ZEPHYR("Zephyr", "Zephyr (Bright, Conversational)"),
    PUCK("Puck",     "Puck (Energetic)"),
    CHARON("Charon", "Charon (Deep, Calm)"),
    FENRIR("Fenrir", "Fenrir (Authoritative)")
}
