package com.galravo.sketchapp.mapper.utils

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.math.cos
import kotlin.math.sin

/**
 * Zoom, pan and rotation of the canvas. The canvas is shown scaled and rotated about its centre,
 * then moved by [offset]; [toCanvas] maps a point of the untransformed box back onto the canvas.
 */
class ZoomableState {
    var scale by mutableFloatStateOf(1f)
    var offset by mutableStateOf(Offset.Zero)
    /** Degrees, clockwise on screen like graphicsLayer's rotationZ. */
    var angle by mutableFloatStateOf(0f)
    var isEditing by mutableStateOf(false)
    var multiFingerZoom by mutableStateOf(true)
    var rotateEnabled by mutableStateOf(true)

    fun reset() {
        scale = 1f
        offset = Offset.Zero
        angle = 0f
    }

    /** Inverse of the display transform: screen = center + R(scale * (p - center)) + offset. */
    fun toCanvas(position: Offset, center: Offset): Offset =
        center + rotate(position - center - offset, -angle) / scale

    /**
     * Zooms by [zoom] and rotates by [rotation] degrees about the box point [centroid], then pans,
     * so the canvas point under the centroid follows the fingers.
     */
    fun transform(centroid: Offset, pan: Offset, zoom: Float, rotation: Float, center: Offset) {
        offset = centroid + rotate((center + offset - centroid) * zoom, rotation) + pan - center
        scale *= zoom
        angle += rotation
    }
}

internal fun rotate(v: Offset, degrees: Float): Offset {
    if (degrees == 0f) return v
    val rad = Math.toRadians(degrees.toDouble())
    val c = cos(rad).toFloat()
    val s = sin(rad).toFloat()
    return Offset(v.x * c - v.y * s, v.x * s + v.y * c)
}

fun zoomableDisplay(modifier: Modifier, state: ZoomableState): Modifier = modifier.graphicsLayer {
    scaleX = state.scale
    scaleY = state.scale
    rotationZ = state.angle
    translationX = state.offset.x
    translationY = state.offset.y
}
