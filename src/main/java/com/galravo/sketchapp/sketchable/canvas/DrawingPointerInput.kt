/*
 * Turns touches on the canvas box into stroke layers added to SketchableState or into changes of
 * the ZoomableState that places the canvas. Each gesture runs from the first down until every
 * pointer is up. Two pressed pointers switch the gesture into transform mode until it ends. The
 * box centre comes from the pointer input's own size at the start of each gesture.
 */
package com.galravo.sketchapp.sketchable.canvas

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import androidx.compose.ui.layout.onSizeChanged
import com.galravo.sketchapp.mapper.utils.ZoomableState
import com.galravo.sketchapp.sketchable.layers.StrokeLayer
import com.galravo.sketchapp.sketchable.model.PointerMode
import com.galravo.sketchapp.sketchable.model.SketchableState

/**
 * Pointer handling for the canvas box. One finger draws a stroke (pans while editing); with
 * multi-finger zoom on, two fingers zoom, pan and, if enabled, rotate. Positions are mapped through the inverse of the zoomable transform into canvas
 * coordinates. Also reports the box size as the viewport.
 */
fun Modifier.drawingPointerInput(
    zoomableState: ZoomableState,
    sketchableState: SketchableState,
    drawMode: Boolean,
    isErasing: Boolean
): Modifier = onSizeChanged {
    sketchableState.updateViewport(it.width.toFloat(), it.height.toFloat())
}.pointerInput(zoomableState, sketchableState, drawMode, isErasing) {
    awaitEachGesture {
        // requireUnconsumed = false starts a gesture even when another handler already consumed
        // the down.
        val down = awaitFirstDown(requireUnconsumed = false)
        val center = Offset(size.width / 2f, size.height / 2f)
        var stroke: StrokeLayer? = null
        // Once set, a single remaining finger neither draws nor pans until every pointer is up.
        var transforming = false
        do {
            val event = awaitPointerEvent()
            val pressed = event.changes.filter { it.pressed }
            if (pressed.size >= 2) {
                transforming = true
                if (zoomableState.multiFingerZoom) {
                    val zoom = event.calculateZoom()
                    val rotation = if (zoomableState.rotateEnabled) event.calculateRotation() else 0f
                    val centroid = event.calculateCentroid(useCurrent = false)
                    // Unspecified when no pointer was pressed in the previous event, so such an
                    // event changes nothing.
                    if (centroid != Offset.Unspecified) {
                        zoomableState.transform(centroid, event.calculatePan(), zoom, rotation, center)
                    }
                    // Consumed only when the zoom ran; with multi-finger zoom off, two-finger
                    // events pass through untouched.
                    event.changes.forEach { it.consume() }
                }
            } else if (pressed.size == 1 && !transforming) {
                val change = pressed[0]
                val moved = change.positionChangeIgnoreConsumed()
                if (moved != Offset.Zero) {
                    val position = zoomableState.toCanvas(change.position, center)
                    if (zoomableState.isEditing || !drawMode) {
                        // The raw screen delta is added because offset is applied after scaling
                        // and rotation: a 10 px drag moves the canvas 10 px at any zoom.
                        zoomableState.offset += moved
                    } else if (sketchableState.mode == PointerMode.Draw) {
                        // The first move creates the stroke from the down point and the current
                        // point, both mapped through the current transform; later moves append.
                        val current = stroke
                        if (current == null) {
                            // The stroke is one undoable layer, added when the finger first moves.
                            stroke = StrokeLayer(
                                sketchableState.strokeColor,
                                sketchableState.strokeWidth,
                                listOf(zoomableState.toCanvas(down.position, center), position)
                            ).also { sketchableState.addLayer(it) }
                        } else {
                            current.points.add(position)
                        }
                    }
                    // Consumed for any move, including one ignored because the mode isn't Draw.
                    change.consume()
                }
            }
        } while (event.changes.any { it.pressed })
    }
}
