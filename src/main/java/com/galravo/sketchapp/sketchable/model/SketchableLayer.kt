package com.galravo.sketchapp.sketchable.model

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * A layer on the canvas, in canvas coordinates.
 */
abstract class SketchableLayer {
    /** A plain var; after changing it call SketchableState.layersVisibleChanged so the canvas redraws. */
    var visible: Boolean = true
    abstract val name: String
    abstract val bounds: Rect
    abstract fun move(delta: Offset)
    abstract fun draw(scope: DrawScope)
    /** Adds [center] to every position; callers pass the negated viewport centre. */
    abstract fun toSerializableLayer(center: Offset): SerializableLayer
}
