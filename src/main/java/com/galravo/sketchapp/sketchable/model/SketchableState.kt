package com.galravo.sketchapp.sketchable.model

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.galravo.sketchapp.mapper.utils.ZoomableState
import com.galravo.sketchapp.sketchable.canvas.SketchableDrawingImpl

/**
 * The editor's sketch: its layers, selection, undo history, pen and viewport size.
 */
class SketchableState(val zoomableState: ZoomableState) : SketchableDrawingImpl() {

    var selectedLayer by mutableStateOf<SketchableLayer?>(null)
        private set

    var mode by mutableStateOf(PointerMode.Draw)

    var strokeColor by mutableStateOf(Color.Black)
    var strokeWidth by mutableFloatStateOf(8f)

    var viewportWidth by mutableFloatStateOf(0f)
        private set
    var viewportHeight by mutableFloatStateOf(0f)
        private set

    private val pendingInit = mutableListOf<(Float, Float) -> Unit>()

    private val undoStack = mutableStateListOf<SketchableLayer>()
    private val redoStack = mutableStateListOf<SketchableLayer>()

    val canUndo: Boolean get() = undoStack.isNotEmpty()
    val canRedo: Boolean get() = redoStack.isNotEmpty()

    fun selectLayer(layer: SketchableLayer) {
        selectedLayer = layer
    }

    fun deselectLayer() {
        selectedLayer = null
    }

    /** Adds the layer on top and records it for undo; a new layer clears the redo history. */
    fun addLayer(layer: SketchableLayer) {
        layers.add(layer)
        undoStack.add(layer)
        redoStack.clear()
    }

    fun undo() {
        val layer = undoStack.removeLastOrNull() ?: return
        // A layer deleted since (in the layers panel) leaves the history; the previous one is undone
        if (!layers.remove(layer)) return undo()
        if (selectedLayer === layer) selectedLayer = null
        redoStack.add(layer)
    }

    fun redo() {
        val layer = redoStack.removeLastOrNull() ?: return
        layers.add(layer)
        undoStack.add(layer)
    }

    fun updateViewport(width: Float, height: Float) {
        viewportWidth = width
        viewportHeight = height
        if (width > 0f && height > 0f && pendingInit.isNotEmpty()) {
            val blocks = pendingInit.toList()
            pendingInit.clear()
            blocks.forEach { it(width, height) }
        }
    }

    /** Runs [block] at once if the viewport size is known, else once it is. */
    fun onInitialized(block: (width: Float, height: Float) -> Unit) {
        if (viewportWidth > 0f && viewportHeight > 0f) {
            block(viewportWidth, viewportHeight)
        } else {
            pendingInit.add(block)
        }
    }

    /** Call after changing layers' visible flags; the canvas redraws with them. */
    @Suppress("UNUSED_PARAMETER")
    fun layersVisibleChanged(context: Context) {
        visibilityVersion++
    }
}
