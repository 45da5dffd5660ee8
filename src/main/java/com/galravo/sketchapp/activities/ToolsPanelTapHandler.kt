package com.galravo.sketchapp.activities

import androidx.compose.ui.geometry.Offset
import com.galravo.sketchapp.sketchable.components.tools.ToolsPanelState

class ToolsPanelTapHandler(private val activity: EditorActivity) : (Offset) -> Unit {
    /**
     * The tap position is ignored; any tap hides the tools panel.
     */
    override fun invoke(offset: Offset) {
        activity.model.toolsState.panelState = ToolsPanelState.Hidden
    }
}

fun toolsTapHandler(activity: EditorActivity): (Offset) -> Unit = ToolsPanelTapHandler(activity)
