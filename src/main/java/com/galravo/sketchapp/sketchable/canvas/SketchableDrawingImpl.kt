package com.galravo.sketchapp.sketchable.canvas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.galravo.sketchapp.sketchable.model.SketchableLayer
import com.galravo.sketchapp.sketchable.model.SketchableState
import com.galravo.sketchapp.sketchable.serializer.SketchableSerializer
import com.galravo.sketchapp.utils.logIt

/**
 * Holds layers and draws them; the editor, the main list's preview and the export all draw
 * through [drawInto].
 */
open class SketchableDrawingImpl(initialLayers: List<SketchableLayer> = emptyList()) {

    /** Builds the layers of stored content; a layer that fails to load (e.g. a missing image) is left out. */
    constructor(content: String) : this(
        SketchableSerializer.deserialize(content).mapNotNull {
            try {
                it.toLayer(Offset.Zero)
            } catch (e: Exception) {
                e.logIt("error while loading layer for drawing")
                null
            }
        }
    )

    val layers: SnapshotStateList<SketchableLayer> = initialLayers.toMutableStateList()

    /** Bumped when layer visibility changes; read while drawing so the canvas redraws. */
    protected var visibilityVersion by mutableIntStateOf(0)

    fun drawInto(scope: DrawScope) {
        visibilityVersion
        for (layer in layers) {
            if (layer.visible) layer.draw(scope)
        }
    }
}

fun drawSketch(drawScope: DrawScope, sketchableState: SketchableState) {
    sketchableState.drawInto(drawScope)
}
