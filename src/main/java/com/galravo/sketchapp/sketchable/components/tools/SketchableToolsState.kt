package com.galravo.sketchapp.sketchable.components.tools

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.godaddy.android.colorpicker.ClassicColorPicker
import com.galravo.sketchapp.sketchable.model.SketchableState
import com.galravo.sketchapp.sketchable.utils.DialogBox

enum class ToolsPanelState { Hidden, Shown }

/**
 * Visibility of the editor's panels and pickers; all of it is Compose state.
 */
class SketchableToolsState(private val sketchableState: SketchableState) {

    var panelState by mutableStateOf(ToolsPanelState.Hidden)
    var isLayersVisible by mutableStateOf(false)
    var isBackgroundColorPickerVisible by mutableStateOf(false)
    var isPenColorPickerVisible by mutableStateOf(false)

    fun toggleLayers() {
        isLayersVisible = !isLayersVisible
    }

    /**
     * The pen colour picker the tools panel's custom colour button opens; each change is written
     * straight to the pen.
     */
    @Composable
    fun Components() {
        if (isPenColorPickerVisible) {
            DialogBox(onDismissRequest = { isPenColorPickerVisible = false }) {
                ClassicColorPicker(
                    modifier = Modifier
                        .padding(36.dp)
                        .heightIn(max = 400.dp),
                    color = sketchableState.strokeColor,
                    onColorChanged = { sketchableState.strokeColor = it.toColor() }
                )
            }
        }
    }
}
