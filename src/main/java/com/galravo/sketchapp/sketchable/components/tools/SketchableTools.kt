/*
 * Draws the sketch editor's top bar and then the tool components, reading and writing state held
 * in SketchableState, SketchableToolsState and EditorViewModel. The title field writes straight
 * back into the view model's title, so the bar keeps no state of its own. The action area depends
 * on whether a layer is selected: with none it offers undo, redo and an overflow menu, and with
 * one it offers only a confirm button that clears the selection. Menu visibility lives in the view
 * model's topBarMenu flag, which every menu path here flips.
 */
package com.galravo.sketchapp.sketchable.components.tools

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.galravo.sketchapp.R
import com.galravo.sketchapp.sketchable.model.SketchableState
import com.galravo.sketchapp.ui.components.editor.EditorViewModel

@ExperimentalAnimationApi
@ExperimentalComposeUiApi
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SketchableTools(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    sketchableState: SketchableState,
    tools: SketchableToolsState,
    screenState: EditorViewModel,
    more: @Composable ColumnScope.() -> Unit = {}
) {

    val iconTint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f)

    // The container colour is the surface colour at 3dp elevation with alpha 0.8, so whatever the
    // parent draws behind the bar shows through faintly.
    TopAppBar(
        title = {
            TextField(
                value = screenState.title,
                onValueChange = { screenState.title = it },
                singleLine = true,
                placeholder = { Text("Title") },
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                )
            )
        },
        modifier = modifier,
        navigationIcon = {
            IconButton(onClick = onBack, content = { Icon(Icons.Default.ArrowBack, null) })
        },
        actions = {
            if (sketchableState.selectedLayer == null) {
                IconButton(onClick = { sketchableState.undo() }) {
                    // The tint alpha follows canUndo: 1 when there is history to undo, 0.3
                    // otherwise, applied to the inherited content colour rather than a fixed
                    // colour.
                    Icon(painter = painterResource(id = R.drawable.undo), contentDescription = "Undo Icon", tint = LocalContentColor.current.copy(alpha = if (sketchableState.canUndo) 1f else 0.3f))
                }
                IconButton(onClick = { sketchableState.redo() }) {
                    // Same dimming rule as undo, driven by canRedo.
                    Icon(painter = painterResource(id = R.drawable.redo), contentDescription = "Redo Icon", tint = LocalContentColor.current.copy(alpha = if (sketchableState.canRedo) 1f else 0.3f))
                }
                // The button and the DropdownMenu share this Column so the menu opens anchored at
                // the overflow button's position.
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Toggles rather than sets, so tapping the button while the menu is open
                    // closes it again.
                    IconButton(
                        onClick = { screenState.topBarMenu = !screenState.topBarMenu },
                        content = { Icon(Icons.Default.MoreVert, "options") }
                    )
                    DropdownMenu(
                        expanded = screenState.topBarMenu,
                        onDismissRequest = { screenState.topBarMenu = !screenState.topBarMenu },
                    ) {
                        // The menu closes first, then the layers panel is toggled, so the dropdown
                        // does not stay open over the panel.
                        DropdownMenuItem(
                            text = { Text("Layers") },
                            onClick = {
                                screenState.topBarMenu = !screenState.topBarMenu
                                tools.toggleLayers()
                            },
                            leadingIcon = { Icon(Icons.Default.Layers, null) }
                        )
                        // Caller-supplied items are appended below Layers in the same ColumnScope;
                        // with the default empty lambda the menu holds only Layers.
                        more()
                    }
                }
            } else {
                // While a layer is selected, this confirm button replaces undo, redo and the menu,
                // and deselectLayer returns the bar to its normal actions.
                IconButton(
                    onClick = { sketchableState.deselectLayer() },
                    content = { Icon(Icons.Default.Check, "Confirm") }
                )
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(
                3.dp
            )
                .copy(
                    alpha = 0.8f
                )
        )
    )

    // The tool components are emitted after the TopAppBar as siblings, so the caller's parent
    // layout decides where they sit relative to the bar.
    tools.Components()

}
