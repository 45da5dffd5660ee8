/*
 * Action that shows the background color picker by setting its visibility flag on the tools state
 * to true.
 */
package com.galravo.sketchapp.ui.components.editor

import com.galravo.sketchapp.sketchable.components.tools.SketchableToolsState

internal class ShowBackgroundPickerAction(
    private val sketchableToolsState: SketchableToolsState
) : () -> Unit {
    override fun invoke() {
        sketchableToolsState.isBackgroundColorPickerVisible = true
    }
}
