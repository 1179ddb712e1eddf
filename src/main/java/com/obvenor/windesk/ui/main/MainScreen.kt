/*
 * Draws the whole app as one Compose screen: a tab row over one scrolling column that shows the
 * selected tab, with an answer overlay pinned to the bottom. MainScreen creates the store,
 * GeminiClient and LiveVoiceClient once and passes them down. Each tab reads AppStore StateFlows
 * through collectAsState and writes changes back through store methods, while form inputs stay in
 * remembered local state. Live sessions start through withMic, which waits for the RECORD_AUDIO
 * grant. Gemini calls run on the screen's coroutine scope, and a busy flag disables their button
 * until the call finishes.
 */
package com.obvenor.windesk.ui.main

import android.Manifest
import android.content.pm.PackageManager
import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey
import com.obvenor.windesk.data.AnswerCard
import com.obvenor.windesk.data.AppContainer
import com.obvenor.windesk.data.AppStore
import com.obvenor.windesk.data.BUILTIN_ROLES
import com.obvenor.windesk.data.HrPersona
import com.obvenor.windesk.data.HrVoice
import com.obvenor.windesk.data.TranscriptLine
import com.obvenor.windesk.gemini.GeminiClient
import com.obvenor.windesk.gemini.LiveVoiceClient
import com.obvenor.windesk.ui.DeleteNoteAction
import com.obvenor.windesk.ui.LiveVoiceDisposable
import com.obvenor.windesk.ui.ShareNoteAction
import com.obvenor.windesk.ui.activateLicense
import com.obvenor.windesk.ui.scoreMockInterview
import com.obvenor.windesk.ui.streamHrHint
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/**
 * The order must match the when in MainScreen: index 0 is Live, 1 Mock HR, 2 Docs, 3 Notes, 4
 * Settings, and any other index is License. Reordering this list means changing that mapping too.
 */
private val TABS = listOf("Live", "Mock HR", "Docs", "Notes", "Settings", "License")
/**
 * Must stay equal to the index of "Notes" in TABS, because both the when branch and the Mock HR
 * score callback use it to select that tab.
 */
private const val NOTES_TAB = 3

/**
 * The app's one screen: a tab per area, each joining its controls to AppStore, GeminiClient,
 * LiveVoiceClient and LicenseManager. Main is the only key, so onNavigate has nothing to push yet.
 */
@Composable
fun MainScreen(onNavigate: (NavKey) -> Unit) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val scope = rememberCoroutineScope()
    // The three objects are remembered, so recompositions reuse one store, one GeminiClient and
    // one LiveVoiceClient for as long as the screen stays composed.
    val store = remember { AppContainer.get(context) }
    val gemini = remember { GeminiClient(store) }
    // LiveVoiceClient gets the screen's coroutine scope, so any work it launches there is
    // cancelled when MainScreen leaves composition.
    val liveVoice = remember { LiveVoiceClient(context, store, gemini, scope) }
    // Stops any running live session when the screen leaves composition, so it does not outlive
    // the UI that controls it.
    DisposableEffect(liveVoice) { onDispose { liveVoice.stop() } }

    val settings by store.settings.collectAsState()
    val answers by store.answers.collectAsState()
    val overlayActive by store.overlayActive.collectAsState()
    val statusBanner by store.statusBanner.collectAsState()
    // Plain remember, not rememberSaveable, so the selection returns to Live (0) whenever the
    // composition is recreated.
    var tab by remember { mutableIntStateOf(0) }

    // Keyed on Unit, so it runs once when the screen enters composition. The result of
    // syncInBackground is handed to refreshLicense, which updates the license state the License
    // tab shows.
    LaunchedEffect(Unit) { store.refreshLicense(store.licenseManager.syncInBackground()) }
    // Keyed on the flag, so it runs again on each toggle and adds or clears FLAG_SECURE on the
    // activity window. A null activity leaves the window unchanged.
    LaunchedEffect(settings.stealthFlagSecure) {
        if (settings.stealthFlagSecure) activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    // A live session starts only with RECORD_AUDIO; without it, the start waits for the grant.
    var pendingStart by remember { mutableStateOf<(() -> Unit)?>(null) }
    // On a grant the deferred start runs; on a denial nothing starts. pendingStart is cleared
    // either way, so a later grant cannot replay a stale start.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pendingStart?.invoke()
        pendingStart = null
    }
    // Runs start at once when RECORD_AUDIO is already held; otherwise it saves start and asks for
    // the permission.
    val withMic: (() -> Unit) -> Unit = { start ->
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) start()
        else {
            // Only one start can wait at a time: a second tap before the answer replaces the
            // first.
            pendingStart = start
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Held here rather than in a tab, so the Mute switches on Live and Mock HR show the same
    // value. It is seeded once from liveVoice.isMuted.
    val muted = remember { mutableStateOf(liveVoice.isMuted) }
    // The triple holds (active, hrSpeaking, error) and starts as stopped, silent, with no error.
    // Only the callback below writes to it.
    val mockState = remember { mutableStateOf(Triple(false, false, null as String?)) }
    DisposableEffect(liveVoice) {
        // Each state change from liveVoice replaces the whole triple, so MockHrTab always gets a
        // consistent set of three values.
        liveVoice.onMockHrStateChanged = { active, hrSpeaking, error -> mockState.value = Triple(active, hrSpeaking, error) }
        // Each HR question that liveVoice reports as completed launches its own streamHrHint job
        // on the screen scope.
        liveVoice.onHrQuestionCompleted = { question -> scope.launch { streamHrHint(gemini, question) } }
        // The LiveVoiceDisposable built from liveVoice is what this effect runs when liveVoice
        // changes or the screen leaves composition.
        LiveVoiceDisposable(liveVoice)
    }

    Scaffold { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            Column {
                PrimaryScrollableTabRow(selectedTabIndex = tab) {
                    TABS.forEachIndexed { i, title -> Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) }) }
                }
                // The banner sits outside the scrolling column, so it stays visible above every
                // tab.
                statusBanner?.let {
                    Text(it, Modifier.fillMaxWidth().padding(8.dp), color = MaterialTheme.colorScheme.error)
                }
                // Tabs put their children straight into this one scrolling Column, 8 dp apart, so
                // the tab bodies need no scroll of their own.
                Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    when (tab) {
                        0 -> LiveTab(store, gemini, liveVoice, scope, withMic, muted)
                        // The trailing lambda is passed as onScoreSaved, so a saved score switches
                        // the screen to the Notes tab.
                        1 -> MockHrTab(store, gemini, liveVoice, scope, withMic, muted, mockState.value) { tab = NOTES_TAB }
                        2 -> DocsTab(store)
                        NOTES_TAB -> NotesTab(store)
                        4 -> SettingsTab(store)
                        else -> LicenseTab(store, scope)
                    }
                }
            }
            // The first element of answers is treated as the newest, and only that card is shown
            // in the overlay.
            val newest = answers.firstOrNull()
            // The overlay needs both the overlay switch on and at least one answer; with an empty
            // list nothing is drawn.
            if (overlayActive && newest != null) {
                // The overlay's alpha comes from settings.overlayOpacity, which the Settings
                // slider keeps between 0.3 and 1.
                Box(Modifier.align(Alignment.BottomCenter).padding(12.dp).alpha(settings.overlayOpacity)) {
                    AnswerCardView(newest)
                }
            }
        }
    }
}

/**
 * Shows the Live tab: call transcription controls, mic level, quick prompt chips, typed questions,
 * answer cards, the transcript, and saving call notes.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LiveTab(
    store: AppStore,
    gemini: GeminiClient,
    liveVoice: LiveVoiceClient,
    scope: CoroutineScope,
    withMic: (() -> Unit) -> Unit,
    muted: MutableState<Boolean>,
) {
    val settings by store.settings.collectAsState()
    val answers by store.answers.collectAsState()
    val transcript by store.transcript.collectAsState()
    val overlayActive by store.overlayActive.collectAsState()
    val isListening by store.isListening.collectAsState()
    val micLevel by store.micLevel.collectAsState()
    var question by remember { mutableStateOf("") }
    var savingNotes by remember { mutableStateOf(false) }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only the start goes through withMic; Stop needs no permission and calls liveVoice.stop
        // directly.
        Button(onClick = { withMic { liveVoice.startCallTranscribe() } }) { Text("Start listening") }
        OutlinedButton(onClick = { liveVoice.stop() }) { Text("Stop") }
    }
    Text(if (isListening) "Listening" else "Not listening")
    // micLevel from the store is passed straight through as the bar's progress fraction.
    LinearProgressIndicator(progress = { micLevel }, modifier = Modifier.fillMaxWidth())
    MuteSwitch(liveVoice, muted)
    LabeledSwitch("Answer overlay", overlayActive) { store.setOverlayActive(it) }

    // The preset is looked up again only when activeRoleId changes, not on every recomposition.
    val preset = remember(settings.activeRoleId) { store.getActiveRolePreset() }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each prompt entry is a (label, prompt) pair. The label becomes the chip text and the
        // trigger passed to streamAnswer, and the prompt is the question sent.
        preset.prompts.forEach { (label, prompt) ->
            AssistChip(onClick = { scope.launch { gemini.streamAnswer(label, prompt) } }, label = { Text(label) })
        }
    }
    OutlinedTextField(question, { question = it }, Modifier.fillMaxWidth(), label = { Text("Keyword or question") })
    // The text is copied into q before launching, so edits after the click do not change what is
    // asked. The field is not cleared, and blank input keeps the button disabled.
    Button(onClick = { val q = question; scope.launch { gemini.streamAnswer("manual", q) } }, enabled = question.isNotBlank()) {
        Text("Ask")
    }
    answers.forEach { AnswerCardView(it) }
    TranscriptView(transcript)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The transcript is read from store.transcript.value when clicked, one "speaker: text"
        // line per row. For example, two rows give "caller: Why?\nyou: It scales." This same text
        // goes into the prompt and as the separate transcript argument.
        Button(
            onClick = {
                savingNotes = true
                val transcriptText = store.transcript.value.joinToString("\n") { "${it.speaker}: ${it.text}" }
                scope.launch {
                    // runCatching would also swallow coroutine cancellation, so a
                    // CancellationException is rethrown to keep cancellation working. Any other
                    // failure puts its message in the status banner.
                    runCatching {
                        gemini.generateSummaryOrScorecard(
                            "Call Notes",
                            "Write call notes for this phone interview: questions asked, answers given, follow-ups.\n\nTranscript:\n$transcriptText",
                            transcriptText,
                        )
                    }.onFailure { if (it is CancellationException) throw it; store.setBanner(it.message) }
                    // Reached after success or a reported failure, which turns the button back to
                    // "Save call notes".
                    savingNotes = false
                }
            },
            enabled = !savingNotes,
        ) { Text(if (savingNotes) "Saving…" else "Save call notes") }
        // Clear calls store.clearSession and asks nothing of liveVoice.
        OutlinedButton(onClick = { store.clearSession() }) { Text("Clear") }
    }
}

/**
 * Shows the Mock HR tab: job description, persona, voice and doc options feed startMockHr, the
 * mock state drives the status line, and Score interview hands the transcript to
 * scoreMockInterview. The form values are remembered inside this tab, so switching tabs drops them
 * back to their defaults.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MockHrTab(
    store: AppStore,
    gemini: GeminiClient,
    liveVoice: LiveVoiceClient,
    scope: CoroutineScope,
    withMic: (() -> Unit) -> Unit,
    muted: MutableState<Boolean>,
    state: Triple<Boolean, Boolean, String?>,
    onScoreSaved: () -> Unit,
) {
    val answers by store.answers.collectAsState()
    val transcript by store.transcript.collectAsState()
    // jd and persona are kept as MutableState objects, not delegated vars, because
    // scoreMockInterview is given the holders themselves.
    val jd = remember { mutableStateOf("") }
    val persona = remember { mutableStateOf(HrPersona.FRIENDLY) }
    var voice by remember { mutableStateOf(HrVoice.AOEDE) }
    var includeDocs by remember { mutableStateOf(true) }
    // Seeded from liveVoice, and the switch below writes each change to both this state and
    // liveVoice.autoMuteOnHrSpeak.
    var autoMute by remember { mutableStateOf(liveVoice.autoMuteOnHrSpeak) }
    val scoring = remember { mutableStateOf(false) }
    val (active, hrSpeaking, error) = state

    OutlinedTextField(jd.value, { jd.value = it }, Modifier.fillMaxWidth(), label = { Text("Job description") }, minLines = 3)
    Text("Persona")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        HrPersona.entries.forEach { FilterChip(persona.value == it, { persona.value = it }, { Text(it.label) }) }
    }
    Text("Voice")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        HrVoice.entries.forEach { FilterChip(voice == it, { voice = it }, { Text(it.label) }) }
    }
    LabeledSwitch("Include my docs", includeDocs) { includeDocs = it }
    LabeledSwitch("Mute mic while HR speaks", autoMute) { autoMute = it; liveVoice.autoMuteOnHrSpeak = it }
    MuteSwitch(liveVoice, muted)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The job description, persona, voice and includeDocs values are read at click time, after
        // any mic permission prompt has been answered.
        Button(onClick = { withMic { liveVoice.startMockHr(jd.value, persona.value, voice, includeDocs) } }) { Text("Start interview") }
        OutlinedButton(onClick = { liveVoice.stop() }) { Text("Stop") }
    }
    // "Your turn" is shown only while the session is active and HR is not speaking.
    Text(if (!active) "Interview stopped" else if (hrSpeaking) "HR is speaking" else "Your turn")
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // scoring is set before the launch and passed as a holder with persona, jd and onScoreSaved,
    // so scoreMockInterview receives what it needs to update the tab. The transcript snapshot is
    // taken when the coroutine starts.
    Button(
        onClick = {
            scoring.value = true
            scope.launch { scoreMockInterview(store.transcript.value, gemini, persona, jd, onScoreSaved, scoring, store::setBanner) }
        },
        enabled = !scoring.value,
    ) { Text(if (scoring.value) "Scoring…" else "Score interview") }
    answers.forEach { AnswerCardView(it) }
    TranscriptView(transcript)
}

/**
 * Shows the Docs tab: role selection, the list of context docs, and one shared form. A null
 * editingId means the form creates a new doc; a set editingId means it edits that doc.
 */
@Composable
private fun DocsTab(store: AppStore) {
    val settings by store.settings.collectAsState()
    val docs by store.docs.collectAsState()
    var editingId by remember { mutableStateOf<String?>(null) }
    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }

    Text("Role", fontWeight = FontWeight.Bold)
    // Each built-in role gets a chip, and the chip for settings.activeRoleId shows as selected.
    BUILTIN_ROLES.forEach { role ->
        FilterChip(settings.activeRoleId == role.id, { store.selectRole(role.id) }, { Text(role.displayName) })
    }
    OutlinedButton(onClick = { store.resetRoleTemplates() }) { Text("Reset role templates") }
    Text("Context docs", fontWeight = FontWeight.Bold)
    docs.forEach { doc ->
        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(doc.title, Modifier.weight(1f))
                Switch(doc.enabled, { store.toggleDoc(doc.id) })
                // Edit copies the doc's id, title and content into the form, replacing any unsaved
                // input.
                TextButton(onClick = { editingId = doc.id; title = doc.title; content = doc.content }) { Text("Edit") }
                TextButton(onClick = { store.deleteDoc(doc.id) }) { Text("Delete") }
            }
        }
    }
    Text(if (editingId == null) "New doc" else "Edit doc", fontWeight = FontWeight.Bold)
    OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Title") })
    OutlinedTextField(content, { content = it }, Modifier.fillMaxWidth(), label = { Text("Content") }, minLines = 3)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // editingId is passed as is, null for a new doc. The form is cleared after saving in both
        // cases.
        Button(onClick = {
            store.saveDoc(editingId, title, content)
            editingId = null; title = ""; content = ""
        }) { Text("Save doc") }
        // Cancel appears only while editing, and it drops the form without saving.
        if (editingId != null) OutlinedButton(onClick = { editingId = null; title = ""; content = "" }) { Text("Cancel") }
    }
}

/**
 * Shows the Notes tab: each saved note with its creation time, summary, and Share and Delete
 * buttons, or a placeholder when the list is empty.
 */
@Composable
private fun NotesTab(store: AppStore) {
    val context = LocalContext.current
    val notes by store.notes.collectAsState()
    if (notes.isEmpty()) Text("No notes yet.")
    notes.forEach { note ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(8.dp)) {
                Text(note.title, fontWeight = FontWeight.Bold)
                // createdAt is used as epoch milliseconds and formatted with the device locale's
                // date-time style.
                Text(DateFormat.getDateTimeInstance().format(Date(note.createdAt)), style = MaterialTheme.typography.labelSmall)
                Text(note.summaryMarkdown)
                Row {
                    // ShareNoteAction and DeleteNoteAction are passed straight as onClick, so each
                    // is a () -> Unit value built for this note.
                    TextButton(onClick = ShareNoteAction(context, note)) { Text("Share") }
                    TextButton(onClick = DeleteNoteAction(store, note)) { Text("Delete") }
                }
            }
        }
    }
}

/**
 * Shows the Settings tab. Each control writes through updateSettings with a copy of the current
 * settings on every change, including each keystroke in the text fields.
 */
@Composable
private fun SettingsTab(store: AppStore) {
    val s by store.settings.collectAsState()
    // The API key is masked on screen and uses a password keyboard, but it is stored in settings
    // like the other fields.
    OutlinedTextField(
        s.apiKey, { v -> store.updateSettings { it.copy(apiKey = v) } }, Modifier.fillMaxWidth(),
        label = { Text("Gemini API key") }, visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
    OutlinedTextField(s.answerModel, { v -> store.updateSettings { it.copy(answerModel = v) } }, Modifier.fillMaxWidth(), label = { Text("Answer model") })
    OutlinedTextField(s.userRoleProfile, { v -> store.updateSettings { it.copy(userRoleProfile = v) } }, Modifier.fillMaxWidth(), label = { Text("Role profile") })
    OutlinedTextField(s.speakingStyle, { v -> store.updateSettings { it.copy(speakingStyle = v) } }, Modifier.fillMaxWidth(), label = { Text("Speaking style") })
    OutlinedTextField(s.customVocabulary, { v -> store.updateSettings { it.copy(customVocabulary = v) } }, Modifier.fillMaxWidth(), label = { Text("Custom vocabulary") })
    LabeledSwitch("Auto-detect questions", s.autoDetectQuestions) { v -> store.updateSettings { it.copy(autoDetectQuestions = v) } }
    LabeledSwitch("Hide from screenshots (FLAG_SECURE)", s.stealthFlagSecure) { v -> store.updateSettings { it.copy(stealthFlagSecure = v) } }
    // The fraction is shown as a whole percent, for example 0.75 shows as "75%" and 0.333 as
    // "33%".
    Text("Overlay opacity: ${(s.overlayOpacity * 100).toInt()}%")
    Slider(s.overlayOpacity, { v -> store.updateSettings { it.copy(overlayOpacity = v) } }, valueRange = 0.3f..1f)
}

/**
 * Shows the License tab: license fields, trial counters and the machine id, a key field, and
 * Activate and Deactivate buttons.
 */
@Composable
private fun LicenseTab(store: AppStore, scope: CoroutineScope) {
    val license by store.license.collectAsState()
    // The machine id is read once and kept for as long as the tab stays composed.
    val machineId = remember { store.licenseManager.getMachineId() }
    val keyInput = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    Text("Status: ${license.status}", fontWeight = FontWeight.Bold)
    Text("Plan: ${license.plan}")
    license.email?.let { Text("Email: $it") }
    license.keyMask?.let { Text("Key: $it") }
    license.expiresAt?.let { Text("Expires: ${DateFormat.getDateInstance().format(Date(it))}") }
    // Seats show only when maxSeats is set, with a missing seatsUsed shown as 0. For example,
    // maxSeats 5 and seatsUsed null gives "Seats: 0 / 5".
    license.maxSeats?.let { Text("Seats: ${license.seatsUsed ?: 0} / $it") }
    Text("Trial answers: ${license.trialAnswersUsed} / ${license.trialAnswersLimit}")
    Text("Trial days left: ${license.trialDaysLeft}")
    Text("Sync: ${license.source}")
    Text("Machine ID: $machineId")
    license.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    OutlinedTextField(keyInput.value, { keyInput.value = it }, Modifier.fillMaxWidth(), label = { Text("License key") })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // busy is set before the launch, and activateLicense gets the keyInput and busy holders
        // rather than their values.
        Button(onClick = { busy.value = true; scope.launch { activateLicense(store, keyInput, busy) } }, enabled = !busy.value) {
            Text(if (busy.value) "Activating…" else "Activate Key")
        }
        // Deactivation calls refreshLicense with no argument, unlike the startup sync that passes
        // a result.
        OutlinedButton(onClick = { store.licenseManager.deactivate(); store.refreshLicense() }) { Text("Deactivate") }
    }
}

@Composable
private fun MuteSwitch(liveVoice: LiveVoiceClient, muted: MutableState<Boolean>) {
    // Writes the shared muted state first so both tabs' switches agree, then sets
    // liveVoice.isMuted.
    LabeledSwitch("Mute mic", muted.value) { muted.value = it; liveVoice.isMuted = it }
}

@Composable
private fun LabeledSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the toggleable target with the Switch role, and the Switch has a null
    // onCheckedChange, so taps and accessibility go to the row. Tests find the row by its label
    // this way.
    Row(Modifier.toggleable(checked, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}

@Composable
private fun AnswerCardView(card: AnswerCard) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(8.dp)) {
            Text(card.question, fontWeight = FontWeight.Bold)
            // An empty answer shows no text, so a card can show just the question with the
            // streaming mark or an error.
            if (card.answer.isNotEmpty()) Text(card.answer)
            if (card.isStreaming) Text("…", style = MaterialTheme.typography.labelSmall)
            card.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

@Composable
private fun TranscriptView(lines: List<TranscriptLine>) {
    // With no lines the view draws nothing, not even the heading.
    if (lines.isEmpty()) return
    Text("Transcript", fontWeight = FontWeight.Bold)
    lines.forEach { line ->
        Text(
            "${line.speaker}: ${line.text}",
            fontWeight = if (line.isFinal) FontWeight.Normal else FontWeight.Light,
        )
    }
}
