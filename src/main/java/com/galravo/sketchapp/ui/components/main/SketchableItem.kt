/*
 * Renders one sketch as a card in the main list, or nothing when the selected tag or the search
 * text excludes it. It reads shared state from LocalMainScreenState: the tag map, the selected
 * tag, the search text and its scope, and the mutable list of selected sketches. A tap opens the
 * sketch, but once any sketch is selected, taps and long presses go to toggleSelectionState, which
 * adds or removes the sketch by uuid. The card shows a quarter-scale preview of the sketch
 * content, then its title, tag chips and formatted creation date.
 */
package com.galravo.sketchapp.ui.components.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.google.accompanist.flowlayout.FlowRow
import com.galravo.sketchapp.data.Sketch
import com.galravo.sketchapp.sketchable.canvas.SketchableDrawingImpl
import com.galravo.sketchapp.ui.components.commons.LocalMainScreenState
import com.galravo.sketchapp.utils.format
import com.galravo.sketchapp.utils.logIt

import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SketchableItem(modifier: Modifier = Modifier, sketchable: Sketch, onOpen: (Sketch) -> Unit) {
    val model = LocalMainScreenState.current
    // Recomputed when the number of tags or the sketch's tags change; tag UIDs with no matching tag
    // are dropped.
    val associatedTags = remember(model.tags.size, sketchable.tagUIDs) {
        sketchable.tagUIDs.mapNotNull { model.tags[it] }
    }

    val selectedTag = model.selectedTag
    // Only showing if the selected tag is one of its tags
    if (selectedTag != null) {
        // Returning early emits no UI, so the card drops out of the list while the tag filter
        // excludes it.
        if (!associatedTags.any { it.uuid == selectedTag.uuid }) return
    }

    // Keyed only on the selection count, which changes by one on each toggle, so the border
    // updates after every add or remove.
    val isSelected = remember(model.selectedSketches.size) {
        model.selectedSketches.indexOfFirst { it.uuid == sketchable.uuid } > -1
    }

    // null means no active search; true or false holds whether the title matched.
    var isSearched by remember { mutableStateOf<Boolean?>(null) }

    // Reruns on each change of searchText, but the update is launched in model.searchScope, not in
    // this effect's own scope.
    LaunchedEffect(model.searchText) {
        model.searchScope.launch {
            isSearched = model.searchText?.let {
                // Blank or whitespace-only text yields null; otherwise a case-insensitive
                // substring test, e.g. "cat" in "My Cat" gives index 3, so true.
                if(it.trim().isEmpty()) null else sketchable.title.indexOf(it, ignoreCase = true) > -1
            }
        }
    }

    // Only a definite false hides the card; null, meaning no search, keeps it visible.
    if (isSearched == false) return

    Card(
        modifier = modifier
            .combinedClickable(
                onLongClick = {
                    toggleSelectionState(model = model, sketch = sketchable)
                },
                onClick = {
                    if (model.selectedSketches.isNotEmpty()) {
                        toggleSelectionState(model = model, sketch = sketchable)
                    } else {
                        onOpen(sketchable)
                    }
                }
            )
            .border(
                2.dp,
                if (isSelected) MaterialTheme.colorScheme.onBackground else Color.Transparent,
                shape = MaterialTheme.shapes.extraSmall
            )
    ) {
        Column {
            // The sketch is parsed once per sketch value; if construction throws, the error is
            // logged and the canvas stays blank.
            val sketchableImpl = remember(sketchable) {
                try {
                    SketchableDrawingImpl(sketchable.content)
                } catch (ex: Exception) {
                    ex.logIt()
                    null
                }
            }
            Canvas(modifier = Modifier
                .fillMaxSize()
                .height(200.dp)) {
                val pivot = center
                val canvasSize = size

                // The drawing is shrunk to a quarter around the centre and then shifted by half
                // the canvas size, e.g. 200 and 100 on a 400 by 200 canvas.
                drawContext.canvas.save()
                drawContext.transform.scale(0.25f, 0.25f, pivot)
                val horizontalTranslation = size.width / 2f
                val verticalTranslation = size.height / 2f
                drawContext.transform.translate(horizontalTranslation, verticalTranslation)

                sketchableImpl?.drawInto(this)

                // The shift is undone and the canvas restored, and size is reset to the value
                // taken before drawing.
                drawContext.transform.translate(-horizontalTranslation, -verticalTranslation)
                drawContext.canvas.restore()
                drawContext.size = canvasSize
            }
            if (sketchable.title.isNotEmpty()) {
                Text(
                    text = sketchable.title,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp)
                )
            }
            // Chips come straight from tagUIDs, skipping UIDs with no tag; they are display-only
            // and their click does nothing.
            FlowRow(modifier = Modifier.padding(start = 16.dp, end = 16.dp)) {
                sketchable.tagUIDs.forEach { tagUID ->
                    model.tags[tagUID]?.let { tag ->
                        InputChip(
                            selected = false,
                            onClick = { },
                            label = {
                                Text(
                                    text = tag.title,
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }
                        )
                    }
                }
            }
            Row(
                modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = sketchable.createdDate.format(),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }

}

/**
 * Matches by uuid rather than by object, removing the first match or appending, so repeated calls
 * alternate; the size change re-keys isSelected in every item.
 */
private fun toggleSelectionState(model: MainViewModel, sketch: Sketch) {
    val selectedIndex = model.selectedSketches.indexOfFirst { it.uuid == sketch.uuid }
    if (selectedIndex > -1) {
        model.selectedSketches.removeAt(selectedIndex)
    } else {
        model.selectedSketches.add(sketch)
    }
}
