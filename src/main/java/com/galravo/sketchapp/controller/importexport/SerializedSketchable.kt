package com.galravo.sketchapp.controller.importexport

import com.galravo.sketchapp.data.Sketch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonBuilder

/**
 * The content of a .sketch file: the sketch, whose image layers name their images by file name
 * only, and the bytes of each image under that name.
 */
@Serializable
data class SerializedSketchable(
    val map: Sketch,
    val images: Map<String, ByteArray>
)

/**
 * The Json configuration shared by export and import, so files written by one version can be read
 * by another that has more or fewer fields.
 */
fun JsonBuilder.serializerBuilder() {
    ignoreUnknownKeys = true
}
