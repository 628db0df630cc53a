/*
 * Root composable that shows one screen at a time inside a light Material theme, chosen by the
 * current value of the state's screen flow.
 */
package com.evvonix.photophetch.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

@Composable
fun App(state: AppState) {
    // Uses the default light colors only, regardless of system dark mode.
    MaterialTheme(colorScheme = lightColorScheme()) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // Collecting as Compose state recomposes this block whenever the screen changes, and
            // every screen gets the same AppState.
            val screen by state.currentScreen.collectAsState()
            when (screen) {
                Screen.CONNECT -> ConnectScreen(state)
                Screen.BROWSE -> BrowseScreen(state)
                Screen.IMPORT_CONFIG -> ImportScreen(state)
                Screen.IMPORTING -> ImportingScreen(state)
                Screen.VERIFY -> VerifyScreen(state)
                Screen.SETTINGS -> SettingsScreen(state)
            }
        }
    }
}
