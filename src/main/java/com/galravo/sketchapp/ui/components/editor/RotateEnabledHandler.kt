/*
 * Callback that enables or disables rotation on the sketch state's zoom settings.
 */
package com.galravo.sketchapp.ui.components.editor

import com.galravo.sketchapp.sketchable.model.SketchableState

internal class RotateEnabledHandler(
    private val state: SketchableState
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        state.zoomableState.rotateEnabled = value
        // Disabling also sets the angle to 0, and enabling keeps whatever angle is current.
        if (!value) {
            state.zoomableState.angle = 0f
        }
    }
}
