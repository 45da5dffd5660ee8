package com.galravo.sketchapp.activities

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.galravo.sketchapp.ui.components.editor.PaintBottomBar

/**
 * Composable body for the paint bottom bar; saving an image goes through activity.saveAndAddImage
 * with the chosen uri.
 */
class EditorPaintBottomBar(private val activity: EditorActivity) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Skipped only when inputs are flagged unchanged and the composer can skip.
        if (changed and 0b1011 != 0b0010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -0x685d44be,
                    changed,
                    -1,
                    "com.galravo.sketchapp.activities.EditorActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (EditorActivity.kt:137)"
                )
            }
            PaintBottomBar(
                sketchableState = activity.model.sketchableState,
                toolsState = activity.model.toolsState,
                onSaveImage = { uri -> activity.saveAndAddImage(uri) },
                composer = composer,
                changed = 0x48
            )
            // Closes the trace section opened above.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
