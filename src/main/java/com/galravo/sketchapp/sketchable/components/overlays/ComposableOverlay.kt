package com.galravo.sketchapp.sketchable.components.overlays

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.galravo.sketchapp.mapper.utils.zoomableDisplay
import com.galravo.sketchapp.sketchable.model.SketchableState

class ComposableOverlayState

/**
 * Frames the selected layer and moves it by dragging. The drag input sits after zoomableDisplay,
 * so drags arrive in canvas coordinates; it is only attached while a layer is selected, so
 * otherwise touches fall through to the drawing surface below.
 */
@Composable
fun ComposableOverlay(
    modifier: Modifier,
    sketchableState: SketchableState,
    overlayState: ComposableOverlayState
) {
    val layer = sketchableState.selectedLayer ?: return
    val frameColor = MaterialTheme.colorScheme.primary
    Box(modifier = modifier) {
        Canvas(
            modifier = zoomableDisplay(Modifier.fillMaxSize(), sketchableState.zoomableState)
                .pointerInput(layer) {
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        layer.move(dragAmount)
                    }
                }
        ) {
            val bounds = layer.bounds
            drawRect(
                color = frameColor,
                topLeft = bounds.topLeft,
                size = bounds.size,
                style = Stroke(width = 2.dp.toPx())
            )
        }
    }
}
