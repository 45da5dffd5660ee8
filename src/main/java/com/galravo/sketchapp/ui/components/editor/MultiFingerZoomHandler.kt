/*
 * Callback that switches multi-finger zoom on or off on the sketch state's zoom settings.
 */
package com.galravo.sketchapp.ui.components.editor

import com.galravo.sketchapp.sketchable.model.PointerMode
import com.galravo.sketchapp.sketchable.model.SketchableState

internal class MultiFingerZoomHandler(
    private val state: SketchableState
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        state.zoomableState.multiFingerZoom = value
        // Turning the feature on also switches the pointer mode to Draw, and turning it off leaves
        // the mode as it was.
        if (value) {
            state.mode = PointerMode.Draw
        }
    }
}
