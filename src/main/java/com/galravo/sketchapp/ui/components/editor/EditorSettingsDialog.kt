/*
 * Builds the sketch editor's settings screen in Compose and a dialog that hosts it at full content
 * width. EditorSettings reads the app state, app settings and editor screen state from composition
 * locals. It writes theme choices to both app state and settings, the canvas background to the
 * editor screen state, and zoom, pan and rotate flags to the zoomable state of the given
 * SketchableState. EditorSettingsDialog listens through onUpdateEditing for the zoom edit mode and
 * fades its own background while that mode is on. The background colour picker opens and closes
 * through a flag on SketchableToolsState.
 */
package com.galravo.sketchapp.ui.components.editor

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.godaddy.android.colorpicker.ClassicColorPicker
import com.galravo.sketchapp.controller.AppSettings
import com.galravo.sketchapp.controller.AppState
import com.galravo.sketchapp.sketchable.components.tools.SketchableToolsState
import com.galravo.sketchapp.sketchable.model.SketchableState
import com.galravo.sketchapp.sketchable.utils.DialogBox
import com.galravo.sketchapp.ui.components.commons.LocalAppSettings
import com.galravo.sketchapp.ui.components.commons.LocalAppState
import com.galravo.sketchapp.ui.components.commons.LocalEditorScreenState

/**
 * Turning off usePlatformDefaultWidth lets the dialog take its width from its content instead of
 * the platform's default width cap.
 */
@OptIn(ExperimentalComposeUiApi::class)
private val dialogProperties = DialogProperties(usePlatformDefaultWidth = false)

/**
 * A dialog without the platform default width that lays its content out in a padded box
 */
@Composable
private fun CustomDialogBox(
    modifier: Modifier = Modifier,
    onDismissRequest: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // The caller's modifier is chained after the fixed 24.dp padding, so a background or inner
    // padding passed in is drawn inside that outer margin.
    Dialog(
        properties = dialogProperties,
        onDismissRequest = onDismissRequest, content = {
            Box(Modifier.padding(24.dp).then(modifier), content = content)
        }
    )
}

/**
 * Wraps EditorSettings in a scrollable CustomDialogBox. isEditingState is kept only here and
 * changes only through onUpdateEditing, so it starts false whenever the dialog enters composition,
 * whatever zoomableState.isEditing holds.
 */
@Composable
fun EditorSettingsDialog(
    onDismissRequest: () -> Unit,
    state: SketchableState,
    sketchableToolsState: SketchableToolsState
) {
    val surfaceColor = MaterialTheme.colorScheme.surfaceColorAtElevation(3.dp)
    // The same elevated surface at 30% alpha, used as the dialog background while zoom editing is
    // on.
    val intermediateSurfaceColor = surfaceColor.copy(alpha = 0.3f)
    val isEditingState = remember { mutableStateOf(false) }
    // Animates between the two surface colours instead of switching at once each time
    // isEditingState flips.
    val settingsDialogBoxBackgroundColor by animateColorAsState(
        targetValue = if (!isEditingState.value) surfaceColor else intermediateSurfaceColor
    )
    CustomDialogBox(
        modifier = Modifier
            .background(settingsDialogBoxBackgroundColor, MaterialTheme.shapes.medium)
            .padding(horizontal = 8.dp, vertical = 16.dp),
        onDismissRequest = onDismissRequest
    ) {
        EditorSettings(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            state = state,
            sketchableToolsState = sketchableToolsState,
            onUpdateEditing = remember(isEditingState) { { editing: Boolean -> isEditingState.value = editing } }
        )
    }
}

/**
 * Can be used outside the dialog, since onUpdateEditing defaults to a no-op.
 */
@Composable
fun EditorSettings(
    modifier: Modifier = Modifier,
    state: SketchableState,
    sketchableToolsState: SketchableToolsState,
    onUpdateEditing: ((Boolean) -> Unit) = {}
) {

    // These three locals must be provided by an ancestor composable; each setting below reads from
    // or writes to one of them.
    val appState = LocalAppState.current
    val appSettings = LocalAppSettings.current
    val editorState = LocalEditorScreenState.current

    Column(modifier = modifier) {

        Labeled(text = "Interface") {
            // Read during composition and captured by the switch callback, so the callback
            // compares against the system theme as it was at the last recomposition.
            val isSystemInDarkTheme = isSystemInDarkTheme()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Dark Theme",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.labelMedium
                )
                // The switch shows on for an explicit Dark theme, or for System while the system
                // is dark. A change is written to appState and to appSettings with the same value.
                Switch(
                    checked = appState.themeType == AppSettings.ThemeType.Dark || (appState.themeType == AppSettings.ThemeType.System && isSystemInDarkTheme),
                    onCheckedChange = { isDark ->
                        // follows the system again when the choice matches it
                        val themeType = if (isDark == isSystemInDarkTheme) {
                            // Example: with the system dark, switching off gives isDark false,
                            // which differs from the system, so the theme becomes Light. Switching
                            // back on gives true, which matches, so the theme becomes System
                            // rather than Dark.
                            AppSettings.ThemeType.System
                        } else if (isDark) {
                            AppSettings.ThemeType.Dark
                        } else {
                            AppSettings.ThemeType.Light
                        }
                        appState.themeType = themeType
                        appSettings.themeType = themeType
                    }
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Background",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(modifier = Modifier.width(16.dp))
                val materialTheme = MaterialTheme.colorScheme
                // Captured at composition, so the reset button stores the current theme background
                // as an explicit colour instead of clearing it to null.
                val themeBackground = materialTheme.background
                IconButton(
                    onClick = { editorState.background = themeBackground },
                    content = { Icon(imageVector = Icons.Default.ColorLens, contentDescription = "Reset background") }
                )
                Spacer(modifier = Modifier.weight(1f))
                // Swatch of the editor background that falls back to the theme background when
                // none is set. Tapping it only raises the tools flag that shows the picker at the
                // end of this column.
                Box(
                    modifier = Modifier
                        .padding(vertical = 16.dp)
                        .size(28.dp)
                        .border(2.dp, MaterialTheme.colorScheme.onBackground)
                        .background(editorState.background ?: MaterialTheme.colorScheme.background)
                        .clickable(onClick = { sketchableToolsState.isBackgroundColorPickerVisible = true })
                        .semantics { contentDescription = "Background colour" }
                )
            }
        }

        // EDIT flips zoomableState.isEditing and passes the new value to onUpdateEditing, which is
        // how the hosting dialog knows to fade. RESET hands the click to
        // ResetZoomAndDrawAction(state).
        Labeled(
            text = "Zoom , Pan & Rotate",
            rowContent = {
                TextButton(
                    onClick = {
                        state.zoomableState.isEditing = !state.zoomableState.isEditing
                        onUpdateEditing(state.zoomableState.isEditing)
                    },
                    content = {
                        Icon(imageVector = Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = "EDIT", style = MaterialTheme.typography.labelSmall)
                    }
                )
                TextButton(
                    onClick = ResetZoomAndDrawAction(state),
                    content = {
                        Icon(imageVector = Icons.Default.Cancel, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = "RESET", style = MaterialTheme.typography.labelSmall)
                    }
                )
            },
            content = {

                Row(
                    modifier = Modifier
                        .clickable(onClick = { state.zoomableState.multiFingerZoom = !state.zoomableState.multiFingerZoom })
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Multi Finger Zoom",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // A tap on the row flips multiFingerZoom directly, while the switch goes
                    // through MultiFingerZoomHandler(state), so the two paths need not do the same
                    // work.
                    Switch(
                        checked = state.zoomableState.multiFingerZoom,
                        onCheckedChange = MultiFingerZoomHandler(state)
                    )
                }

                Row(
                    modifier = Modifier
                        .clickable(onClick = { state.zoomableState.rotateEnabled = !state.zoomableState.rotateEnabled })
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Rotation Enabled",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // As with multi-finger zoom, a row tap flips rotateEnabled directly, while the
                    // switch uses RotateEnabledHandler(state).
                    Switch(
                        checked = state.zoomableState.rotateEnabled,
                        onCheckedChange = RotateEnabledHandler(state),
                    )
                }

            }
        )

        // Visibility comes from sketchableToolsState, so the swatch tap opens the picker and
        // dismissing the DialogBox closes it.
        if (sketchableToolsState.isBackgroundColorPickerVisible) {
            DialogBox(onDismissRequest = { sketchableToolsState.isBackgroundColorPickerVisible = false }) {
                // Starts from the same fallback colour as the swatch. Each change is written to
                // editorState.background as soon as it happens, so there is no confirm or cancel
                // step.
                ClassicColorPicker(
                    modifier = Modifier
                        .padding(36.dp)
                        .heightIn(max = 400.dp),
                    color = editorState.background ?: MaterialTheme.colorScheme.background,
                    onColorChanged = { editorState.background = it.toColor() }
                )
            }
        }
    }
}

/**
 * Draws a section heading in onBackground at 60% alpha. The heading takes the spare width through
 * weight, so rowContent sits at the end of the same row. The section body follows below.
 */
@Composable
private fun Labeled(text: String, rowContent: @Composable () -> Unit = { }, content: @Composable () -> Unit) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                fontSize = 13.sp,
                style = MaterialTheme.typography.labelLarge
            )
            rowContent()
        }
        content()
    }
}
