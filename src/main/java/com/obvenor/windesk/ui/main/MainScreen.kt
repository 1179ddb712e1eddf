package com.obvenor.windesk.ui.main

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.NavKey

@Composable
fun MainScreen(onNavigate: (NavKey) -> Unit) {
}
