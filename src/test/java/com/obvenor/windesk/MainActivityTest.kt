package com.obvenor.windesk

import com.obvenor.windesk.data.AppContainer
import com.obvenor.windesk.data.BUILTIN_ROLES
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithResourcesAndSeededRoleDocs() {
        resetAppContainer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("WinDesk", activity.getString(R.string.app_name))
        val docs = AppContainer.get(activity).docs.value
        assertEquals(BUILTIN_ROLES.map { it.id }.toSet(), docs.mapNotNull { it.roleId }.toSet())
        assertEquals(listOf("role_m365-admin"), docs.filter { it.enabled }.map { it.id })
    }
}
