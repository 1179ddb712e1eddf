/*
 * Robolectric Compose UI tests that drive MainActivity through its Settings, Docs, Notes and
 * License tabs and check each action twice, on screen and in the store that AppContainer hands
 * out. The rule chain clears the app container before the activity starts, so every test begins
 * from default settings, the built-in role docs and no notes. Each test finds nodes by visible
 * text, scrolls to them and clicks or replaces text. It then waits for idle before reading the
 * store's value flows.
 */
package com.obvenor.windesk.ui.main

import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.assert
import com.obvenor.windesk.MainActivity
import com.obvenor.windesk.data.AppContainer
import com.obvenor.windesk.data.AppStore
import com.obvenor.windesk.data.CallNoteRecord
import com.obvenor.windesk.resetAppContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Not annotated as a rule itself; it runs only inside the chain below, so that the container
     * reset happens before the activity is launched.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, _ -> resetAppContainer(); base }.around(compose)

    /**
     * A getter, not a stored value, so each read fetches the container's store for the current
     * activity.
     */
    private val store get() = AppContainer.get(compose.activity)

    /**
     * onNodeWithText fails if no node or more than one node shows this text, so tab names must be
     * unique on screen.
     */
    private fun tab(name: String) = compose.onNodeWithText(name).performScrollTo().performClick()

    /**
     * Matches the editable node whose text includes the label, and returns it after scrolling so
     * callers can replace its text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    @Test
    fun settingsEditPersists() {
        tab("Settings")
        field("Answer model").performTextReplacement("gemini-3.5-flash")
        field("Speaking style").performTextReplacement("Short answers.")
        // A lambda, so each call re-reads the window flags; the first check shows FLAG_SECURE is
        // on by default.
        val secure = { compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        assertTrue(secure())
        compose.onNode(isToggleable() and hasText("Hide from screenshots (FLAG_SECURE)")).performScrollTo().performClick()
        compose.waitForIdle()
        assertFalse(secure())
        // A new AppStore on the application context reads what was saved, not the in-memory state
        // of the running store.
        val reread = AppStore(compose.activity.applicationContext).settings.value
        assertEquals("gemini-3.5-flash", reread.answerModel)
        assertEquals("Short answers.", reread.speakingStyle)
        assertFalse(reread.stealthFlagSecure)
    }

    @Test
    fun selectingRoleUpdatesProfileAndEnablesOnlyItsDoc() {
        tab("Docs")
        compose.onNodeWithText("Cloud & IAM Security Engineer").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("Cloud & IAM Security Engineer", store.settings.value.userRoleProfile)
        // Choosing a role also fills the vocabulary, which must begin with "Azure, AWS" for this
        // role.
        assertTrue(store.settings.value.customVocabulary.startsWith("Azure, AWS"))
        // Only this role's template doc may stay enabled; every other doc, including other role
        // docs, ends up disabled.
        assertEquals(listOf("role_cloud-security"), store.docs.value.filter { it.enabled }.map { it.id })
    }

    @Test
    fun addEditToggleDeleteDocAndResetRoles() {
        tab("Docs")
        field("Title").performTextReplacement("My wins")
        field("Content").performTextReplacement("Cut tickets 40%.")
        compose.onNodeWithText("Save doc").performScrollTo().performClick()
        compose.waitForIdle()
        // A newly saved doc is expected at the head of the list and enabled.
        val doc = store.docs.value.first()
        assertEquals("My wins" to true, doc.title to doc.enabled)

        // Picks the toggle in the same row as the title, since every doc row has one.
        compose.onNode(isToggleable() and hasAnySibling(hasText("My wins"))).performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(false, store.docs.value.first { it.id == doc.id }.enabled)

        compose.onNode(hasText("Edit") and hasAnySibling(hasText("My wins"))).performScrollTo().performClick()
        field("Content").performTextReplacement("Cut tickets 45%.")
        compose.onNodeWithText("Save doc").performScrollTo().performClick()
        compose.waitForIdle()
        // Saving after Edit must update the doc in place: exactly one doc with this title remains,
        // holding the new content.
        assertEquals(listOf("Cut tickets 45%."), store.docs.value.filter { it.title == "My wins" }.map { it.content })

        compose.onNode(hasText("Delete") and hasAnySibling(hasText("My wins"))).performScrollTo().performClick()
        // Built-in role templates can be deleted too; this one is shown by its file name.
        compose.onNode(hasText("Delete") and hasAnySibling(hasText("m365-admin.md"))).performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(store.docs.value.none { it.id == doc.id || it.id == "role_m365-admin" })
        compose.onNodeWithText("My wins").assertDoesNotExist()

        compose.onNodeWithText("Reset role templates").performScrollTo().performClick()
        compose.waitForIdle()
        // Resetting restores the role templates, including the deleted m365 one, so 6 docs carry a
        // roleId again.
        assertEquals(6, store.docs.value.count { it.roleId != null })
    }

    @Test
    fun noteShowsSharesAndDeletes() {
        // The note is put straight into the store before the Notes tab is opened, so the list must
        // show it on first draw.
        store.addNote(CallNoteRecord("n1", "Call Notes", "- asked about Intune", "caller: hi"))
        tab("Notes")
        compose.onNodeWithText("- asked about Intune").assertExists()

        compose.onNodeWithText("Share").performClick()
        // Robolectric's shadow records the intent the activity started, so the share sheet can be
        // checked without showing it.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text is "# " and the title, a blank line, the notes, a "---" rule, then the
        // transcript.
        assertEquals("# Call Notes\n\n- asked about Intune\n\n---\n\ncaller: hi", send.getStringExtra(Intent.EXTRA_TEXT))

        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Call Notes").assertDoesNotExist()
        assertTrue(store.notes.value.isEmpty())
    }

    @Test
    fun badKeyIsRefusedAndDeactivateReturnsToTrial() {
        tab("License")
        field("License key").performTextReplacement("ABC-123")
        compose.onNodeWithText("Activate Key").performScrollTo().performClick()
        // Activation finishes asynchronously, so the test polls the license status for up to 5000
        // ms.
        compose.waitUntil(5_000) { store.license.value.status == "invalid" }
        compose.onNodeWithText("Invalid key format (must start with WDSK1-).").assertExists()
        // A refused key stays in the field so it can be corrected.
        field("License key").assert(hasText("ABC-123"))

        compose.onNodeWithText("Deactivate").performScrollTo().performClick()
        compose.onNodeWithText("Status: trial").assertExists()
    }
}
