package com.obvenor.windesk.data

/**
 * A selectable interview role: its labels, the [assetFile] of its logo,
 * the [vocabulary] describing the role, and the quick chips shown for it.
 */
data class RolePreset(
    val id: String,
    val shortLabel: String,
    val fullTitle: String,
    val assetFile: String,
    val vocabulary: String,
    val quickChips: List<Pair<String, String>>,
)
