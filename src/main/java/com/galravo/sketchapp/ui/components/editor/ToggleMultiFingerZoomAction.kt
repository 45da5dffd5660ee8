/*
 * Action that flips multi-finger zoom on or off, and unlike the boolean handler it leaves the
 * pointer mode unchanged.
 */
package com.galravo.sketchapp.ui.components.editor

import com.galravo.sketchapp.sketchable.model.SketchableState

internal class ToggleMultiFingerZoomAction(
    private val state: SketchableState
) : () -> Unit {
    override fun invoke() {
        state.zoomableState.multiFingerZoom = !state.zoomableState.multiFingerZoom
    }
}
