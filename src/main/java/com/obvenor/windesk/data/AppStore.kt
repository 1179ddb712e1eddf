/*
 * Keeps the app's settings, context documents and call notes as StateFlows, loaded from three JSON
 * files in the app's private files directory when the store is built. It also holds live-session
 * flows (answer cards, transcript lines, overlay, listening, mic level and banner) that are never
 * written to disk. Each persisting mutator builds a new value from the current flow value,
 * publishes it, then rewrites the matching file in full. Docs are seeded from bundled role assets
 * on first load, and choosing a role changes which role docs are enabled. buildSystemInstruction
 * reads the current settings and enabled docs to compose the prompt text.
 */
package com.obvenor.windesk.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File
import java.util.UUID

/**
 * Application Store holding reactive state via StateFlows and persisting
 * settings, context docs and notes as JSON files.
 */
class AppStore(private val appContext: Context) {
    /**
     * ignoreUnknownKeys lets files with extra fields still decode, and encodeDefaults writes
     * default-valued fields too, so every field is stored in the saved files.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    /**
     * A missing file is not an error: each reader then falls back to defaults or an empty list.
     */
    private val settingsFile = File(appContext.filesDir, "windesk_settings.json")
    private val docsFile = File(appContext.filesDir, "windesk_context_docs.json")
    private val notesFile = File(appContext.filesDir, "windesk_notes.json")

    val licenseManager = LicenseManager(appContext)

    // Reactive State
    private val _settings = MutableStateFlow(readSettings())
    val settings = _settings.asStateFlow()

    /**
     * _settings must be declared above this line because readAndSeedDocs reads _settings.value to
     * pick which seeded role doc starts enabled, and Kotlin runs property initialisers in
     * declaration order.
     */
    private val _docs = MutableStateFlow(readAndSeedDocs())
    val docs = _docs.asStateFlow()

    private val _notes = MutableStateFlow(readNotes())
    val notes = _notes.asStateFlow()

    /**
     * Read once at construction; later changes appear only through refreshLicense.
     */
    private val _license = MutableStateFlow(licenseManager.getState())
    val license = _license.asStateFlow()

    // Active Session State
    private val _answers = MutableStateFlow<List<AnswerCard>>(emptyList())
    val answers = _answers.asStateFlow()

    private val _transcript = MutableStateFlow<List<TranscriptLine>>(emptyList())
    val transcript = _transcript.asStateFlow()

    private val _overlayActive = MutableStateFlow(false)
    val overlayActive = _overlayActive.asStateFlow()

    private val _isListening = MutableStateFlow(false)
    val isListening = _isListening.asStateFlow()

    private val _micLevel = MutableStateFlow(0f)
    val micLevel = _micLevel.asStateFlow()

    private val _statusBanner = MutableStateFlow<String?>(null)
    val statusBanner = _statusBanner.asStateFlow()

    private fun readSettings(): AppSettings {
        return if (settingsFile.exists()) {
            // Any decode failure moves the file aside and returns default settings, which are not
            // written to disk until the next updateSettings call.
            try { json.decodeFromString<AppSettings>(settingsFile.readText()) } catch (_: Throwable) { keepUnreadable(settingsFile); AppSettings() }
        } else AppSettings()
    }

    /**
     * Example: saved docs carry roleId "a" only and the built-ins are "a" and "b", so only "b" is
     * read from roles/<docFileName> and appended. A missing asset or blank content skips that role
     * without error.
     */
    private fun readAndSeedDocs(): List<ContextDoc> {
        val docs = if (docsFile.exists()) {
            try { json.decodeFromString<List<ContextDoc>>(docsFile.readText()) } catch (_: Throwable) { keepUnreadable(docsFile); emptyList() }
        } else emptyList()

        // Check if presets need seeding from assets bundle
        val existingRoleIds = docs.mapNotNull { it.roleId }.toSet()
        val activeRoleId = _settings.value.activeRoleId
        val newlySeeded = mutableListOf<ContextDoc>()

        for (preset in BUILTIN_ROLES) {
            if (!existingRoleIds.contains(preset.id)) {
                try {
                    val assetContent = appContext.assets.open("roles/${preset.docFileName}").bufferedReader().use { it.readText() }
                    if (assetContent.isNotBlank()) {
                        newlySeeded.add(
                            ContextDoc(
                                id = "role_${preset.id}",
                                title = preset.docFileName,
                                content = assetContent,
                                enabled = preset.id == activeRoleId,
                                roleId = preset.id
                            )
                        )
                    }
                } catch (_: Throwable) {}
            }
        }

        val merged = docs + newlySeeded
        if (newlySeeded.isNotEmpty()) {
            // The file is rewritten only when something was seeded. Because the check is by
            // roleId, a role doc removed with deleteDoc is seeded again on the next launch.
            docsFile.writeText(json.encodeToString(merged))
        }
        return merged
    }

    private fun readNotes(): List<CallNoteRecord> {
        return if (notesFile.exists()) {
            try { json.decodeFromString<List<CallNoteRecord>>(notesFile.readText()) } catch (_: Throwable) { keepUnreadable(notesFile); emptyList() }
        } else emptyList()
    }

    /** Moves a file that no longer decodes aside to <name>.corrupt, so the next save cannot overwrite what it holds. */
    private fun keepUnreadable(file: File) {
        file.renameTo(File(file.path + ".corrupt"))
    }

    fun getActiveRolePreset(): RolePreset {
        // An activeRoleId that matches no built-in falls back to the first preset in
        // BUILTIN_ROLES.
        return BUILTIN_ROLES.find { it.id == _settings.value.activeRoleId } ?: BUILTIN_ROLES.first()
    }

    fun selectRole(roleId: String) {
        // An unknown role id returns with no change. Otherwise the profile name and vocabulary are
        // overwritten with the preset's values, replacing any earlier user edits.
        val preset = BUILTIN_ROLES.find { it.id == roleId } ?: return
        updateSettings { 
            it.copy(
                activeRoleId = preset.id,
                userRoleProfile = preset.displayName,
                customVocabulary = preset.skillTags
            )
        }
        // Sync knowledge doc toggles with active role
        val updatedDocs = _docs.value.map { doc ->
            if (doc.roleId != null) doc.copy(enabled = doc.roleId == preset.id) else doc
        }
        // Only role docs change: the one whose roleId matches becomes enabled and every other role
        // doc is disabled. Custom docs with a null roleId keep their toggle.
        _docs.value = updatedDocs
        docsFile.writeText(json.encodeToString(updatedDocs))
    }

    fun resetRoleTemplates() {
        // Custom docs stay first, and every role doc, including edited ones, is rebuilt from
        // assets in BUILTIN_ROLES order. Unlike seeding, blank asset content is kept, while an
        // unreadable asset drops that role entirely.
        val customDocs = _docs.value.filter { it.roleId == null }
        val activeRoleId = _settings.value.activeRoleId
        val freshBuiltins = BUILTIN_ROLES.mapNotNull { preset ->
            try {
                val content = appContext.assets.open("roles/${preset.docFileName}").bufferedReader().use { it.readText() }
                ContextDoc(
                    id = "role_${preset.id}",
                    title = preset.docFileName,
                    content = content,
                    enabled = preset.id == activeRoleId,
                    roleId = preset.id
                )
            } catch (_: Throwable) { null }
        }
        val merged = customDocs + freshBuiltins
        _docs.value = merged
        docsFile.writeText(json.encodeToString(merged))
    }

    // Core Update Helpers
    fun updateSettings(transform: (AppSettings) -> AppSettings) {
        // The flow is updated before the file write, so observers see the new settings even if the
        // write throws.
        val updated = transform(_settings.value)
        _settings.value = updated
        settingsFile.writeText(json.encodeToString(updated))
    }

    fun saveDoc(id: String?, title: String, content: String, enabled: Boolean = true) {
        val list = _docs.value.toMutableList()
        val now = System.currentTimeMillis()
        // A non-null id that matches no doc falls through and creates a new doc with a fresh UUID,
        // not the given id.
        if (id != null) {
            val index = list.indexOfFirst { it.id == id }
            if (index != -1) {
                // copy keeps roleId, so editing a role doc leaves it tied to its role. A blank
                // title is stored as "Untitled Note".
                list[index] = list[index].copy(title = title.ifBlank { "Untitled Note" }, content = content, enabled = enabled, updatedAt = now)
                _docs.value = list
                docsFile.writeText(json.encodeToString(list))
                return
            }
        }
        val doc = ContextDoc(
            id = UUID.randomUUID().toString(),
            title = title.ifBlank { "Untitled Note" },
            content = content,
            enabled = enabled,
            updatedAt = now
        )
        // New docs go to the front. The list order is also the order in which
        // buildSystemInstruction spends its character budget.
        list.add(0, doc)
        _docs.value = list
        docsFile.writeText(json.encodeToString(list))
    }

    fun toggleDoc(id: String) {
        // An unknown id leaves the list unchanged, but the file is still rewritten.
        val list = _docs.value.map { if (it.id == id) it.copy(enabled = !it.enabled) else it }
        _docs.value = list
        docsFile.writeText(json.encodeToString(list))
    }

    fun deleteDoc(id: String) {
        val list = _docs.value.filter { it.id != id }
        _docs.value = list
        docsFile.writeText(json.encodeToString(list))
    }

    fun addNote(record: CallNoteRecord) {
        // Newest first, so take(100) drops the oldest. With 100 stored notes, adding one removes
        // the last.
        val list = listOf(record) + _notes.value
        // Cap at the 100 most recent notes
        val capped = list.take(100)
        _notes.value = capped
        notesFile.writeText(json.encodeToString(capped))
    }

    fun deleteNote(id: String) {
        val list = _notes.value.filter { it.id != id }
        _notes.value = list
        notesFile.writeText(json.encodeToString(list))
    }

    // Live State Updates
    fun upsertAnswer(card: AnswerCard) {
        val list = _answers.value.toMutableList()
        // A card with a known id is replaced in place and keeps its position. A new card goes to
        // the front, so take(30) drops cards from the end of the list.
        val idx = list.indexOfFirst { it.id == card.id }
        if (idx != -1) {
            list[idx] = card
        } else {
            list.add(0, card)
        }
        _answers.value = list.take(30)
    }

    fun upsertTranscript(line: TranscriptLine) {
        val list = _transcript.value.toMutableList()
        val idx = list.indexOfFirst { it.id == line.id }
        if (idx != -1) {
            list[idx] = line
        } else {
            // Transcript lines are appended at the end in arrival order, so takeLast(200) drops
            // from the front. At 201 lines the earliest line is removed.
            list.add(line)
        }
        _transcript.value = list.takeLast(200)
    }

    fun clearSession() {
        // Only the two session lists are cleared. The overlay, listening, mic and banner flows
        // keep their values.
        _answers.value = emptyList()
        _transcript.value = emptyList()
    }

    fun setOverlayActive(active: Boolean) { _overlayActive.value = active }
    fun setListening(active: Boolean) { _isListening.value = active }
    fun setMicLevel(level: Float) { _micLevel.value = level }
    fun setBanner(msg: String?) { _statusBanner.value = msg }
    /**
     * The default argument reads the manager's state afresh on each call made without a state.
     */
    fun refreshLicense(state: LicenseState = licenseManager.getState()) { _license.value = state }

    fun buildSystemInstruction(): String {
        val s = _settings.value
        // Blank docs are skipped so they neither use budget nor add empty headings.
        val enabledDocs = _docs.value.filter { it.enabled && it.content.isNotBlank() }
        // Character budget shared by all enabled docs
        var budget = 36000

        val docContext = buildList {
            for (doc in enabledDocs) {
                if (budget <= 0) break
                // Example: with 36000 budget, doc A of 30000 chars is taken whole, leaving 6000.
                // Doc B of 10000 is cut to 6000, leaving 0. Doc C is skipped by the break.
                // Headings do not count against the budget.
                val slice = doc.content.take(budget)
                budget -= slice.length
                add("### ${doc.title}\n$slice")
            }
        }.let { if (it.isEmpty()) "" else "\n\n## Active Role & Personal Knowledge Base (.md files — prioritize these exact facts)\n${it.joinToString("\n\n")}" }

        // The role name comes from userRoleProfile, which selectRole sets. The style section
        // appears only when non-blank, and the doc section is appended last as an empty string
        // when no doc contributed.
        return buildString {
            appendLine("You are a real-time phone interview teleprompter helping \"${s.userRoleProfile}\" during a live HR/technical phone call.")
            appendLine("- Write in FIRST PERSON (\"I\", \"We\") ready to be spoken aloud immediately.")
            appendLine("- Lead with 1 crisp Direct Answer sentence, then 2-3 short bullet points with real technical details/metrics.")
            appendLine("- Tailor the answer strictly to the active Role Profile and enabled .md context files.")
            appendLine("- No filler intros like 'Here is what you can say'.")
            if (s.speakingStyle.isNotBlank()) {
                appendLine("\nSpeaking Style:\n${s.speakingStyle}")
            }
            append(docContext)
        }
    }
}
