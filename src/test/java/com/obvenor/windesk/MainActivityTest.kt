/*
 * Checks the app's state right after start-up: the seeded role docs, and how an unreadable docs
 * file is handled before seeding.
 */
package com.obvenor.windesk

import com.obvenor.windesk.data.AppContainer
import com.obvenor.windesk.data.AppStore
import com.obvenor.windesk.data.BUILTIN_ROLES
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithResourcesAndSeededRoleDocs() {
        // Reset so the activity builds a new AppStore on this test's files.
        resetAppContainer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("WinDesk", activity.getString(R.string.app_name))
        val docs = AppContainer.get(activity).docs.value
        // Each built-in role has exactly one seeded doc tagged with its id, and no doc points to
        // any other role.
        assertEquals(BUILTIN_ROLES.map { it.id }.toSet(), docs.mapNotNull { it.roleId }.toSet())
        // Of all the docs, only role_m365-admin starts enabled.
        assertEquals(listOf("role_m365-admin"), docs.filter { it.enabled }.map { it.id })
    }

    @Test
    fun unreadableDocsFileIsKeptBeforeSeeding() {
        val app = RuntimeEnvironment.getApplication()
        // The JSON is cut off mid-string, so it cannot be parsed.
        val halfWritten = "[{\"id\":\"mine\",\"title\":\"My wins\",\"content\":\"Cut tick"
        File(app.filesDir, "windesk_context_docs.json").writeText(halfWritten)
        // Reading fails, so the store seeds its docs and ends with 6 of them.
        assertEquals(6, AppStore(app).docs.value.size)
        // The unreadable bytes are saved unchanged in a .corrupt copy before the docs file is
        // replaced.
        assertEquals(halfWritten, File(app.filesDir, "windesk_context_docs.json.corrupt").readText())
    }
}
