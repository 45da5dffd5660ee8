package com.galravo.sketchapp.sketchable.model

import androidx.compose.ui.geometry.Offset
import kotlinx.serialization.Serializable

/**
 * Stored form of a layer. Subclasses are registered in SketchableSerializer's module.
 */
@Serializable
abstract class SerializableLayer {
    /** Builds the layer with [offset] added to every position. */
    abstract fun toLayer(offset: Offset): SketchableLayer
    abstract fun updateBounds(bounds: SketchableBounds)
}
