/*
 * Wraps SketchableTools as a composable top bar for the editor, wiring its back action to
 * activity.onBack and its extra menu slot to the activity's SketchableMenuItems.
 */
package com.galravo.sketchapp.activities

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import com.galravo.sketchapp.sketchable.components.tools.SketchableTools
import com.galravo.sketchapp.ui.components.editor.EditorViewModel

class EditorToolsContent(
    private val activity: EditorActivity,
    private val model: EditorViewModel,
) {
    /**
     * The opt-ins let this call use experimental animation and Compose UI APIs.
     */
    @OptIn(ExperimentalAnimationApi::class, ExperimentalComposeUiApi::class)
    @Composable
    operator fun invoke() {
        // Sketch and tools state come from activity.model, while screenState is the model
        // passed to this class.
        SketchableTools(
            onBack = { activity.onBack() },
            sketchableState = activity.model.sketchableState,
            tools = activity.model.toolsState,
            screenState = model,
            more = { activity.SketchableMenuItems() }
        )
    }
}

fun editorTopBar(activity: EditorActivity, model: EditorViewModel): @Composable () -> Unit {
    // Built once per call; each run of the returned lambda reuses this wrapper.
    val content = EditorToolsContent(activity, model)
    return { content() }
}
