/*
 * Shows the pen settings read from SketchableState and writes each choice straight back to it: a
 * row of fixed colour swatches, a button that sets SketchableToolsState.isPenColorPickerVisible so
 * the picker dialog opens, and a width slider. Whether anything is composed depends only on
 * panelState, which other code toggles.
 */
package com.galravo.sketchapp.sketchable.components.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.galravo.sketchapp.sketchable.model.SketchableState

/**
 * Display names pair with colours. Each name goes into its swatch's content description, and the
 * list order is the order of the swatches in the row.
 */
private val penColors = listOf(
    "Black" to Color.Black,
    "White" to Color.White,
    "Red" to Color.Red,
    "Green" to Color.Green,
    "Blue" to Color.Blue,
    "Yellow" to Color.Yellow
)

/**
 * The pen settings: colour swatches, a custom colour button and the stroke width. Shows nothing
 * while the panel is hidden.
 */
@Composable
fun ToolsPanel(modifier: Modifier, state: SketchableToolsState, sketchableState: SketchableState) {
    // The early return leaves the whole panel out of the composition, so it takes no space while
    // hidden.
    if (state.panelState == ToolsPanelState.Hidden) return
    Column(modifier = modifier.padding(12.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A swatch counts as current when strokeColor equals its colour exactly, and it then
            // gets a 3 dp border instead of 1 dp. A custom colour from the picker that matches no
            // swatch leaves every border at 1 dp.
            for ((name, color) in penColors) {
                // clip comes before background, so the fill is round, and the border is drawn on
                // the same circle shape.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(color)
                        .border(
                            width = if (sketchableState.strokeColor == color) 3.dp else 1.dp,
                            color = MaterialTheme.colorScheme.onBackground,
                            shape = CircleShape
                        )
                        .clickable { sketchableState.strokeColor = color }
                        .semantics { contentDescription = "Pen colour $name" }
                )
            }
            // This only sets the flag. The dialog itself is composed by
            // SketchableToolsState.Components, which also clears the flag on dismiss.
            IconButton(onClick = { state.isPenColorPickerVisible = true }) {
                Icon(Icons.Default.Palette, "Custom pen colour")
            }
        }
        // The slider is continuous, with no steps, between 1 and 64, and it writes strokeWidth on
        // every change during a drag.
        Slider(
            value = sketchableState.strokeWidth,
            onValueChange = { sketchableState.strokeWidth = it },
            valueRange = 1f..64f,
            modifier = Modifier.semantics { contentDescription = "Pen width" }
        )
    }
}
