package com.obvenor.windesk.data

/**
 * A selectable interview role: its labels, the [docFileName] of its knowledge doc,
 * the [skillTags] describing the role, and the quick-chip prompts shown for it.
 */
data class RolePreset(
    val id: String,
    val shortLabel: String,
    val displayName: String,
    val docFileName: String,
    val skillTags: String,
    val prompts: List<Pair<String, String>>,
)
