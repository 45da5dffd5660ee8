package com.galravo.sketchapp.activities

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.galravo.sketchapp.sketchable.canvas.drawSketch
import com.galravo.sketchapp.mapper.utils.zoomableDisplay

/**
 * Draws the sketch full-size inside the box, with zoom applied through the model's zoomable state.
 */
class EditorCanvasContent(private val activity: EditorActivity) :
    (BoxWithConstraintsScope, Composer, Int) -> Unit {
    override fun invoke(
        boxWithConstraintsScope: BoxWithConstraintsScope,
        composer: Composer,
        changed: Int
    ) {
        // Recomposes unless inputs are flagged unchanged and skipping is allowed; a skipped pass
        // reuses the previous canvas.
        if (changed and 0b1010001 != 0b10000 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -0x5e7763d0,
                    changed,
                    -1,
                    "com.galravo.sketchapp.activities.EditorActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (EditorActivity.kt:156)"
                )
            }
            // The draw lambda reads activity.model.sketchableState at draw time.
            Canvas(
                modifier = zoomableDisplay(Modifier.fillMaxSize(), activity.model.zoomableState),
                onDraw = {
                    drawSketch(this, activity.model.sketchableState)
                },
                composer,
                0
            )
            // Pairs with traceEventStart above.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
