/*
 * Builds one config store and app state, then shows a single 900 by 700 dp window that renders App
 * with that state and ends the program when closed.
 */
package com.evvonix.photophetch

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.evvonix.photophetch.ui.App
import com.evvonix.photophetch.ui.AppState
import com.evvonix.photophetch.util.ConfigStore

fun main() {
    val config = ConfigStore()
    // Made outside the application block, so recomposing that block keeps this same AppState
    // instance.
    val appState = AppState(config)
    application {
        val state =
            WindowState(size = DpSize(900.dp, 700.dp))
        Window(
            onCloseRequest = ::exitApplication,
            title = "PhotoPhetch",
            state = state,
        ) {
            App(appState)
        }
    }
}
