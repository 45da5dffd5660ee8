/*
 * Shows the paint editor's bottom bar with two actions. One flips SketchableToolsState.panelState
 * between Hidden and Shown; the other opens the system content picker for images. The picked uri
 * goes to onSaveImage, and the caller handles storing or decoding it.
 */
package com.galravo.sketchapp.ui.components.editor

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.galravo.sketchapp.sketchable.components.tools.SketchableToolsState
import com.galravo.sketchapp.sketchable.components.tools.ToolsPanelState
import com.galravo.sketchapp.sketchable.model.SketchableState

/**
 * Toggles the tools panel and picks an image to add; a cancelled pick hands nothing on.
 */
@Composable
fun PaintBottomBar(
    sketchableState: SketchableState,
    toolsState: SketchableToolsState,
    onSaveImage: (Uri) -> Unit
) {
    // GetContent gives null when the user backs out of the picker, so only a real uri is passed
    // on.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onSaveImage(uri)
    }
    BottomAppBar(
        actions = {
            IconButton(onClick = {
                toolsState.panelState = if (toolsState.panelState == ToolsPanelState.Hidden) {
                    // Because the button toggles, a second tap hides the panel again.
                    ToolsPanelState.Shown
                } else {
                    ToolsPanelState.Hidden
                }
            }) {
                // The string is the icon's content description, read by accessibility services.
                Icon(Icons.Default.Brush, "Tools")
            }
            IconButton(onClick = { imagePicker.launch("image/*") }) {
                Icon(Icons.Default.AddPhotoAlternate, "Add image")
            }
        }
    )
}
