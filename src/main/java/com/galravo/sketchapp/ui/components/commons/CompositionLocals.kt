/*
 * Declares the composition locals that screens read for settings, app state, the two screen view
 * models and the database. Each local is static and has no usable default: reading one outside a
 * provider throws an IllegalStateException that names the local.
 */
package com.galravo.sketchapp.ui.components.commons

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.galravo.sketchapp.controller.AppSettings
import com.galravo.sketchapp.controller.AppState
import com.galravo.sketchapp.data.AppDatabase
import com.galravo.sketchapp.ui.components.editor.EditorViewModel
import com.galravo.sketchapp.ui.components.main.MainViewModel

/**
 * Because this is a staticCompositionLocalOf, changing the provided value recomposes the whole
 * subtree under the provider, not just the readers.
 */
val LocalAppSettings: ProvidableCompositionLocal<AppSettings> =
    staticCompositionLocalOf { error("LocalAppSettings not provided") }

val LocalAppState: ProvidableCompositionLocal<AppState> =
    staticCompositionLocalOf { error("LocalAppState not provided") }

val LocalEditorScreenState: ProvidableCompositionLocal<EditorViewModel> =
    staticCompositionLocalOf { error("LocalEditorScreenState not provided") }

val LocalMainScreenState: ProvidableCompositionLocal<MainViewModel> =
    staticCompositionLocalOf { error("LocalMainScreenState not provided") }

val LocalDatabase: ProvidableCompositionLocal<AppDatabase> =
    staticCompositionLocalOf { error("LocalDatabase not provided") }
