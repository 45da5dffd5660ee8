/*
 * Action that resets the zoom state through its own reset call, then puts the pointer back in Draw
 * mode.
 */
package com.galravo.sketchapp.ui.components.editor

import com.galravo.sketchapp.sketchable.model.PointerMode
import com.galravo.sketchapp.sketchable.model.SketchableState

internal class ResetZoomAndDrawAction(
    private val state: SketchableState
) : () -> Unit {
    override fun invoke() {
        state.zoomableState.reset()
        state.mode = PointerMode.Draw
    }
}
