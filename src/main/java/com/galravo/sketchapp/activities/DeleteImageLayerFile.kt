/*
 * Deletes the file behind an image layer; other layers are ignored.
 */
package com.galravo.sketchapp.activities

import com.galravo.sketchapp.sketchable.layers.ImageLayer
import com.galravo.sketchapp.sketchable.model.SketchableLayer
import java.io.File

object DeleteImageLayerFile : (SketchableLayer) -> Unit {
    override fun invoke(layer: SketchableLayer) {
        if (layer is ImageLayer) {
            val file = File(layer.path)
            // A failed delete is retried when the JVM exits.
            if (file.exists() && !file.delete()) file.deleteOnExit()
        }
    }
}
