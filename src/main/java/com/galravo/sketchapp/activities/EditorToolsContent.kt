package com.galravo.sketchapp.activities

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.galravo.sketchapp.sketchable.components.tools.SketchableTools
import com.galravo.sketchapp.ui.components.editor.EditorViewModel

/**
 * Composable body for the editor tools: back button, sketch and tools state, plus the activity's
 * menu items.
 */
class EditorToolsContent(
    private val activity: EditorActivity,
    private val model: EditorViewModel,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Runs the body unless the changed flags mark the inputs as unchanged and the composer is
        // allowed to skip.
        if (changed and 0b1011 != 0b0010 || !composer.skipping) {
            if (isTraceInProgress()) {
                // Every traceEventStart here is matched by a traceEventEnd below while tracing is
                // on.
                traceEventStart(
                    -0x1ea44fff,
                    changed,
                    -1,
                    "com.galravo.sketchapp.activities.EditorActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (EditorActivity.kt:127)"
                )
            }
            // Sketch and tools state come from activity.model, while editorModel is the model
            // passed to this class.
            SketchableTools(
                onClickBack = { activity.onBack() },
                sketchableState = activity.model.sketchableState,
                toolsState = activity.model.toolsState,
                editorModel = model,
                menuItems = composableLambda(
                    composer,
                    -0x2d223a6a,
                    true,
                    object : (ColumnScope, Composer, Int) -> Unit {
                        override fun invoke(
                            sketchableTools: ColumnScope,
                            composer: Composer,
                            changed: Int
                        ) {
                            // Same skip check for the menu items lambda, using its own flag mask.
                            if (changed and 0b1010001 != 0b10000 || !composer.skipping) {
                                if (isTraceInProgress()) {
                                    traceEventStart(
                                        -0x2d223a6a,
                                        changed,
                                        -1,
                                        "com.galravo.sketchapp.activities.EditorActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (EditorActivity.kt:133)"
                                    )
                                }
                                activity.SketchableMenuItems(composer, 0b1000)
                                if (isTraceInProgress()) {
                                    traceEventEnd()
                                }
                            } else {
                                composer.skipToGroupEnd()
                            }
                        }
                    }),
                composer = composer,
                changed = 0x39200
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the previously composed group in place.
            composer.skipToGroupEnd()
        }
    }
}
