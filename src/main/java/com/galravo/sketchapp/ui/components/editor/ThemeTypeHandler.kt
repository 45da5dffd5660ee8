package com.galravo.sketchapp.ui.components.editor

import com.galravo.sketchapp.controller.AppSettings
import com.galravo.sketchapp.controller.AppState

// Maps the requested dark flag to a theme type, preferring System when it already matches
internal class ThemeTypeHandler(
    private val isSystemInDark: Boolean,
    private val appState: AppState,
    private val appSettings: AppSettings
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Asking for the mode the system already uses picks System, so the app keeps following the
        // system; otherwise the opposite mode is forced explicitly.
        val type = if (value) {
            if (isSystemInDark) AppSettings.ThemeType.System else AppSettings.ThemeType.Dark
        } else if (isSystemInDark) {
            AppSettings.ThemeType.Light
        } else {
            AppSettings.ThemeType.System
        }
        appState.themeType = type
        appSettings.themeType = type
    }
}
