/*
 * Builds the editor screen's Compose content. A Scaffold holds the top and bottom bars, and its
 * body stacks three layers by z-index: the drawing surface, an overlay, and the tools panel on
 * top. Dialogs, back handling and image drag-and-drop are wired to the activity. The activity's
 * settings and app state, and the editor model, are supplied as composition locals around all of
 * it.
 */
package com.galravo.sketchapp.activities

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.galravo.sketchapp.sketchable.canvas.drawingPointerInput
import com.galravo.sketchapp.sketchable.components.overlays.ComposableOverlay
import com.galravo.sketchapp.sketchable.components.tools.ToolsPanel
import com.galravo.sketchapp.ui.components.commons.LocalAppSettings
import com.galravo.sketchapp.ui.components.commons.LocalAppState
import com.galravo.sketchapp.ui.components.commons.LocalEditorScreenState
import com.galravo.sketchapp.ui.components.editor.EditorViewModel
import com.galravo.sketchapp.ui.components.editor.ReceiveDragAndDropForImages

/**
 * The editor screen, on the editor's background colour or else the theme's.
 */
@Composable
fun EditorActivity.editor() {
    // A fresh instance is built and invoked on every recomposition, so it keeps no state of its
    // own beyond its three arguments.
    EditorActivityOnCreateContent(this, model, model.background ?: MaterialTheme.colorScheme.background)()
}

private class EditorActivityOnCreateContent(
    private val activity: EditorActivity,
    private val model: EditorViewModel,
    private val background: Color
) {

    @Composable
    operator fun invoke() {
        // The outer provider reaches ReceiveDragAndDropForImages as well. The inner one does not,
        // so that call sees settings and app state but not LocalEditorScreenState.
        CompositionLocalProvider(LocalAppSettings provides activity.settings, LocalAppState provides activity.appState) {
            CompositionLocalProvider(LocalEditorScreenState provides model) {
                // The content lambda's padding values are applied to the Box, so the drawing
                // layers sit between the top and bottom bars rather than under them.
                Scaffold(
                    topBar = editorTopBar(activity, model),
                    bottomBar = editorBottomBar(activity),
                    containerColor = background
                ) { values ->
                    Box(
                        modifier = Modifier.padding(values),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // With z-index 5 this is the lowest layer. Its drawing input is fixed here
                        // to drawing mode with erasing off.
                        BoxWithConstraints(
                            modifier = Modifier
                                .fillMaxSize()
                                .zIndex(5f)
                                .drawingPointerInput(
                                    zoomableState = activity.model.zoomableState,
                                    sketchableState = activity.model.sketchableState,
                                    drawMode = true,
                                    isErasing = false
                                ),
                            content = boxWithConstraintsContent(activity)
                        )

                        // The modifier is built inside the Box because align is only available in
                        // BoxScope; ToolsPanel applies it below. Padding comes before background
                        // and pointerInput, so the 16dp margin is neither tinted nor listening for
                        // taps.
                        val modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.BottomCenter)
                            .zIndex(7f)
                            .padding(16.dp)
                            .background(
                                color = MaterialTheme.colorScheme.surfaceColorAtElevation(4.dp),
                                shape = MaterialTheme.shapes.medium
                            ).pointerInput(null) {
                                // Taps on the panel's own area are routed to the handler built
                                // from the activity.
                                detectTapGestures(onTap = toolsTapHandler(activity))
                                awaitEachGesture(toolsAwaitGestures())
                            }

                        // At z-index 6 the overlay draws above the canvas and below the tools
                        // panel.
                        ComposableOverlay(
                            Modifier
                                .fillMaxSize()
                                .zIndex(6f),
                            sketchableState = activity.model.sketchableState,
                            overlayState = activity.model.overlayState
                        )

                        // Gets the aligned, padded, z-index 7 modifier, so it stays on top at the
                        // bottom of the screen.
                        ToolsPanel(
                            modifier = modifier,
                            state = activity.model.toolsState,
                            sketchableState = activity.model.sketchableState
                        )
                    }

                    // Placed in the Scaffold content after the Box, so the activity's dialogs
                    // compose alongside the layered editor.
                    activity.EditorDialogs()
                }

                // While this screen is composed, the system back press goes to the activity's
                // onBack instead of the default behaviour.
                BackHandler {
                    activity.onBack()
                }
            }

            // Each image dropped onto the screen is passed to saveAndAddImage.
            ReceiveDragAndDropForImages(activity) { activity.saveAndAddImage(it) }
        }
    }
}
