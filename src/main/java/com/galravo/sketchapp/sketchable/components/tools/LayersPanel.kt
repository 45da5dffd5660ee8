/*
 * Renders the layers of a SketchableState as a scrolling column of rows in list order, each with
 * the layer's name and position, a visibility toggle and a delete button. Selecting a row goes
 * through selectLayer and then layerSelected. Toggling visibility flips the layer's own flag and
 * then calls layerSettings. Deleting deselects the layer if needed, removes it from the list and
 * hands it to DeleteImageLayerFile.
 */
package com.galravo.sketchapp.sketchable.components.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galravo.sketchapp.activities.DeleteImageLayerFile
import com.galravo.sketchapp.sketchable.model.SketchableState

/**
 * Lists the layers: a tap selects one, the eye toggles its visibility and the bin deletes it
 * (an image layer's file too).
 */
@Composable
fun LayersPanel(
    layerSettings: () -> Unit,
    toolsState: SketchableState,
    layerSelected: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.verticalScroll(rememberScrollState())) {
        if (toolsState.layers.isEmpty()) {
            Text(text = "No layers", modifier = Modifier.padding(8.dp))
        }
        // There is no key() here, so the remembered state below follows the row position;
        // remember(layer) resets it when a different layer lands at that position, for example
        // after a deletion.
        toolsState.layers.forEachIndexed { index, layer ->
            // layer.visible is not Compose state, so the row keeps its own copy for the icon.
            var visible by remember(layer) { mutableStateOf(layer.visible) }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (toolsState.selectedLayer == layer) MaterialTheme.colorScheme.primaryContainer
                        else Color.Transparent,
                        MaterialTheme.shapes.small
                    )
                    .clickable {
                        // Selection is set before layerSelected runs, so the callback already sees
                        // the new selectedLayer.
                        toolsState.selectLayer(layer)
                        layerSelected()
                    }
                    .padding(start = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The number is the current index, so removing a layer renumbers every row after
                // it: the row shown with 2 shows 1 after the layer at 0 is deleted.
                Text(
                    text = "${layer.name} $index",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onBackground
                )
                // The local copy is read back from the layer after the flip, keeping the icon and
                // the layer in step; layerSettings runs last.
                IconButton(onClick = {
                    layer.visible = !layer.visible
                    visible = layer.visible
                    layerSettings()
                }) {
                    Icon(
                        if (visible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                        if (visible) "Hide layer" else "Show layer"
                    )
                }
                // Deselecting first keeps selectedLayer, which ComposableOverlay frames, from
                // pointing at a layer that is no longer in the list.
                IconButton(onClick = {
                    if (toolsState.selectedLayer == layer) toolsState.deselectLayer()
                    toolsState.layers.remove(layer)
                    DeleteImageLayerFile(layer)
                }) {
                    Icon(Icons.Default.Delete, "Delete layer")
                }
            }
        }
    }
}
