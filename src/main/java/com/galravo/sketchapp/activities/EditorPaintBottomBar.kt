/*
 * Wraps PaintBottomBar as a composable lambda, giving it the activity's sketch and tools state and
 * sending saved image URIs to saveAndAddImage.
 */
package com.galravo.sketchapp.activities

import androidx.compose.runtime.Composable
import com.galravo.sketchapp.ui.components.editor.PaintBottomBar

class EditorPaintBottomBar(private val activity: EditorActivity) {
    @Composable
    operator fun invoke() {
        PaintBottomBar(
            sketchableState = activity.model.sketchableState,
            toolsState = activity.model.toolsState,
            onSaveImage = { uri -> activity.saveAndAddImage(uri) }
        )
    }
}

fun editorBottomBar(activity: EditorActivity): @Composable () -> Unit {
    val content = EditorPaintBottomBar(activity)
    // Each call builds a new wrapper bound to the given activity.
    return { content() }
}
