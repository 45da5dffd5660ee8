/*
 * Action that flips the rotation flag, and unlike the boolean handler it never resets the angle.
 */
package com.galravo.sketchapp.ui.components.editor

import com.galravo.sketchapp.sketchable.model.SketchableState

internal class ToggleRotateAction(
    private val state: SketchableState
) : () -> Unit {
    override fun invoke() {
        state.zoomableState.rotateEnabled = !state.zoomableState.rotateEnabled
    }
}
