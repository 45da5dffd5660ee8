/*
 * Turns the layers' saved forms into JSON text and back. It uses a polymorphic list, so each entry
 * carries a type tag chosen from the registered subclasses.
 */
package com.galravo.sketchapp.sketchable.serializer

import com.galravo.sketchapp.sketchable.layers.ImageLayer
import com.galravo.sketchapp.sketchable.layers.StrokeLayer
import com.galravo.sketchapp.sketchable.model.SerializableLayer
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

/**
 * Layers are stored as a JSON list, each tagged with its type ("stroke", "image").
 */
object SketchableSerializer {

    /**
     * ignoreUnknownKeys lets stored JSON carry fields the Saved classes don't declare without
     * failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        serializersModule = SerializersModule {
            // Only these two subclasses can be written or read; encoding any other
            // SerializableLayer subclass fails with a SerializationException.
            polymorphic(SerializableLayer::class) {
                subclass(StrokeLayer.Saved::class)
                subclass(ImageLayer.Saved::class)
            }
        }
    }

    private val listSerializer = ListSerializer(PolymorphicSerializer(SerializableLayer::class))

    fun serialize(layers: List<SerializableLayer>): String = json.encodeToString(listSerializer, layers)

    /**
     * Blank text, including an empty file's content, yields an empty list instead of a parse
     * error.
     */
    fun deserialize(content: String): List<SerializableLayer> =
        if (content.isBlank()) emptyList() else json.decodeFromString(listSerializer, content)
}
