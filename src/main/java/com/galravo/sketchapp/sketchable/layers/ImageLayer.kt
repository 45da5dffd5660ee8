/*
 * Places a decoded bitmap on the canvas and converts it to and from its saved form. The live layer
 * keeps its position in topLeft, which is Compose state; bounds come from topLeft plus the
 * bitmap's pixel size. Saving adds the given centre to the position and records the size. Loading
 * decodes the bitmap again from the path and adds the load offset.
 */
package com.galravo.sketchapp.sketchable.layers

import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.galravo.sketchapp.sketchable.model.SerializableLayer
import com.galravo.sketchapp.sketchable.model.SketchableBounds
import com.galravo.sketchapp.sketchable.model.SketchableLayer
import java.io.File
import java.io.FileNotFoundException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An image stored in [path], drawn at its own size with its top-left at [topLeft] (the canvas
 * origin for a new layer).
 */
class ImageLayer(val imageBitmap: ImageBitmap, imagePath: String) : SketchableLayer() {

    /**
     * Only the path is saved, not the pixels, so the file must still exist when the layer is
     * loaded back.
     */
    val path: String = imagePath

    /**
     * This is Compose state, so readers such as draw and bounds observe each move.
     */
    var topLeft by mutableStateOf(Offset.Zero)

    override val name: String get() = "Image"

    /**
     * The size is the bitmap's unscaled pixel size. For example, a 200×100 bitmap at (10, 20)
     * spans (10, 20) to (210, 120).
     */
    override val bounds: Rect
        get() = Rect(topLeft, Size(imageBitmap.width.toFloat(), imageBitmap.height.toFloat()))

    override fun move(delta: Offset) {
        // Each call adds onto the current position, so a drag sums its deltas.
        topLeft += delta
    }

    override fun draw(scope: DrawScope) {
        scope.drawImage(imageBitmap, topLeft)
    }

    /**
     * With center = (-500, -300) and topLeft = (600, 400), the stored x, y are (100, 100). The
     * stored width and height serve only for bounds when loading.
     */
    override fun toSerializableLayer(center: Offset): SerializableLayer = Saved(
        path = path,
        x = topLeft.x + center.x,
        y = topLeft.y + center.y,
        width = imageBitmap.width.toFloat(),
        height = imageBitmap.height.toFloat()
    )

    /** The file path comes first so it can be replaced with copy(newPath). */
    @Serializable
    @SerialName("image")
    data class Saved(
        val path: String,
        val x: Float = 0f,
        val y: Float = 0f,
        val width: Float = 0f,
        val height: Float = 0f
    ) : SerializableLayer() {

        // The stored width and height are not applied here; the new layer takes the decoded
        // bitmap's own size.
        override fun toLayer(offset: Offset): SketchableLayer {
            // Checked first because some decoders hand back a placeholder for a missing file.
            if (!File(path).exists()) throw FileNotFoundException(path)
            // decodeFile returns null for a file it can't read as an image, and that is reported
            // here as an IllegalArgumentException.
            val bitmap = BitmapFactory.decodeFile(path) ?: throw IllegalArgumentException("can't decode $path")
            return ImageLayer(bitmap.asImageBitmap(), path).apply { topLeft = Offset(x, y) + offset }
        }

        override fun updateBounds(bounds: SketchableBounds) {
            // Uses the stored size, so the bounds can be found without decoding the file.
            bounds.include(x, y, x + width, y + height)
        }
    }
}
