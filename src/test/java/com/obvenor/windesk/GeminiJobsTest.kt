/*
 * Runs the Gemini-backed flows end to end through MainActivity's UI, against a GeminiStandIn whose
 * URL is put in the windesk.gemini.url system property before each test. The rule chain resets
 * AppContainer before the compose rule launches the activity, so each test starts with a fresh
 * AppStore. Helpers scroll to and click tabs, fields and buttons by their visible text, then wait
 * on store state. The tests cover typed and chip questions, live call transcription with the
 * permission prompt, the mock HR interview with scoring, and saving call notes.
 */
package com.obvenor.windesk

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.obvenor.windesk.data.AppContainer
import com.obvenor.windesk.data.TranscriptLine
import com.obvenor.windesk.stubs.GeminiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Gemini-backed jobs, run through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class GeminiJobsTest {
    private val standIn = GeminiStandIn()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, _ -> resetAppContainer(); base }.around(compose)

    /**
     * A getter, so it reads AppContainer each time and returns the store the running activity
     * uses.
     */
    private val store get() = AppContainer.get(compose.activity)

    @Before
    fun startStandIn() {
        System.setProperty("windesk.gemini.url", standIn.start().url)
    }

    @After
    fun stopStandIn() {
        System.clearProperty("windesk.gemini.url")
        standIn.close()
    }

    /**
     * Scrolls first because the tab row and the tab bodies both scroll, so the target may be off
     * screen.
     */
    private fun tab(name: String) = compose.onNodeWithText(name).performScrollTo().performClick()

    /**
     * Matches the editable node whose text includes the field label, which picks the text field
     * and not a plain Text with the same words.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun setApiKey() {
        tab("Settings")
        field("Gemini API key").performTextReplacement("local-key")
        tab("Live")
    }

    /**
     * Every wait gives the flow up to 15 seconds before the test fails.
     */
    private fun await(condition: () -> Boolean) = compose.waitUntil(15_000, condition)

    /**
     * Error cards have an empty answer and are left out, so only answers that completed
     * successfully are counted.
     */
    private fun finishedAnswers() = store.answers.value.filter { !it.isStreaming && it.answer.isNotEmpty() }

    private fun grantMicrophone(toneReads: Int) {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        feedMicrophone(toneReads)
    }

    @Test
    fun askByQuestionAndQuickChipNeedsKeyAndCountsTrial() {
        // The first ask runs with no API key, so the card ends with the settings error and the
        // trial counter stays at 0.
        field("Keyword or question").performTextReplacement("How do you enforce MFA?")
        click("Ask")
        await { store.answers.value.any { !it.isStreaming } }
        compose.onNodeWithText("Add your Gemini API key in Settings first.").assertExists()
        assertEquals(0, store.license.value.trialAnswersUsed)

        setApiKey()
        field("Keyword or question").performTextReplacement("How do you enforce MFA?")
        click("Ask")
        await { finishedAnswers().size == 1 }
        click("Intro")
        await { finishedAnswers().size == 2 }
        // Answers are listed newest first, so the chip answer asked second comes before the typed
        // one.
        val (chip, typed) = finishedAnswers()
        assertTrue(typed.answer.startsWith("gemini-3.5-flash-lite on \"How do you enforce MFA?\":"))
        assertTrue(chip.answer.startsWith("gemini-3.5-flash-lite on \"Give a crisp 30-second intro"))
        compose.onNodeWithText(typed.answer).performScrollTo()
        compose.onNode(isToggleable() and hasText("Answer overlay")).performScrollTo().performClick()
        // With the overlay on, the newest answer appears twice: once in the list and once in the
        // overlay.
        compose.onAllNodesWithText(chip.answer).assertCountEquals(2)
        assertEquals(2, store.license.value.trialAnswersUsed)
    }

    @Test
    fun liveCallTranscribesCallerAndAnswersTheQuestion() {
        // The microphone is fed before the grant, so audio is ready as soon as the deferred start
        // runs.
        feedMicrophone(toneReads = 3)
        standIn.callerSays("Can you walk me through your Intune rollout?")
        setApiKey()
        click("Start listening")
        // Without RECORD_AUDIO the start asks for it, and goes on once it is granted.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        assertFalse(store.isListening.value)
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric does not answer the permission request itself, so the grant result is
        // delivered to the activity by hand.
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        await { store.transcript.value.any { it.isFinal } }
        assertEquals("caller" to "Can you walk me through your Intune rollout?", store.transcript.value.single().let { it.speaker to it.text })
        // The caller's question was answered without a tap, under the auto-question trigger.
        await { finishedAnswers().any { it.trigger == "auto-question" } }
        compose.onNodeWithText("caller: Can you walk me through your Intune rollout?").performScrollTo()
        click("Stop")
        assertFalse(store.isListening.value)
    }

    @Test
    fun mockHrAsksGivesHintsAndScores() {
        // toneReads 0 feeds only silence from the start.
        grantMicrophone(toneReads = 0)
        setApiKey()
        tab("Mock HR")
        field("Job description").performTextReplacement("Senior Intune engineer")
        click("Technical Hiring Manager")
        click("Kore (Composed, Crisp)")
        click("Start interview")
        await { store.transcript.value.any { it.speaker == "hr" && it.isFinal } }
        val question = store.transcript.value.first { it.speaker == "hr" }.text
        // The first question names the active role preset, which shows that the role reached the
        // mock HR setup.
        assertEquals("Question 1 for the Microsoft 365 & Entra ID Administrator role: can you walk me through a project you led?", question)
        await { finishedAnswers().any { it.trigger == "hr-hint" && it.question == question } }

        click("Score interview")
        await { store.notes.value.isNotEmpty() }
        // The note title includes the chosen persona's label.
        assertEquals("Mock HR (Technical Hiring Manager)", store.notes.value.single().title)
        compose.onNodeWithText("Mock HR (Technical Hiring Manager)").assertExists()
    }

    @Test
    fun saveCallNotesSummarisesTheTranscript() {
        // The transcript is seeded straight into the store, so no microphone or live session is
        // involved.
        store.upsertTranscript(TranscriptLine("1", "caller", "Why Intune?", true))
        store.upsertTranscript(TranscriptLine("2", "you", "It scales.", true))
        setApiKey()
        click("Save call notes")
        await { store.notes.value.isNotEmpty() }
        val note = store.notes.value.single()
        assertEquals("Call Notes", note.title)
        assertTrue(note.summaryMarkdown.startsWith("gemini-3.5-flash-lite on \"Write call notes"))
        // The note keeps the transcript as "speaker: text" lines joined by newlines, as LiveTab
        // builds it.
        assertEquals("caller: Why Intune?\nyou: It scales.", note.transcriptText)
    }
}
