/*
 * Keeps a saved back stack that starts at Main and shows its top entry through NavDisplay, which
 * maps each key to content via the entry provider.
 */
package com.obvenor.windesk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.obvenor.windesk.ui.main.MainScreen
import kotlinx.serialization.Serializable

/** The app's one screen; saved by rememberNavBackStack, hence serializable. */
@Serializable
data object Main : NavKey

@Composable
fun MainNavigation() {
    val backStack = rememberNavBackStack(Main)

    // removeLastOrNull leaves an already empty stack unchanged instead of throwing.
    val onBack: () -> Unit = remember(backStack) {
        { backStack.removeLastOrNull() }
    }

    val entryProvider = entryProvider<NavKey> {
        entry<Main> {
            // Lets MainScreen push keys; remembered per back stack so one lambda survives
            // recompositions.
            val onNavigate: (NavKey) -> Unit = remember(backStack) {
                { navKey -> backStack.add(navKey) }
            }
            MainScreen(onNavigate)
        }
    }

    NavDisplay(
        backStack = backStack,
        onBack = onBack,
        entryProvider = entryProvider
    )
}
