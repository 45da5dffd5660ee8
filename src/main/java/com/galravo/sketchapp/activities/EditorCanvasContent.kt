/*
 * Draws the editor's sketch state onto a full-size canvas, with its modifier passed through
 * zoomableDisplay and the model's zoomable state, and exposes this as BoxWithConstraints content.
 */
package com.galravo.sketchapp.activities

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.galravo.sketchapp.sketchable.canvas.drawSketch
import com.galravo.sketchapp.mapper.utils.zoomableDisplay

class EditorCanvasContent(private val activity: EditorActivity) {
    @Composable
    operator fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) {
        // The box scope argument is unused; sizing comes from fillMaxSize alone.
        Canvas(
            modifier = zoomableDisplay(Modifier.fillMaxSize(), activity.model.zoomableState),
            onDraw = {
                drawSketch(this, activity.model.sketchableState)
            }
        )
    }
}

fun boxWithConstraintsContent(activity: EditorActivity): @Composable BoxWithConstraintsScope.() -> Unit {
    val content = EditorCanvasContent(activity)
    // The receiver scope is forwarded to the wrapper.
    return { content(this) }
}
