package com.galravo.sketchapp.controller.importexport

import android.content.Context
import android.net.Uri
import androidx.annotation.StringRes
import com.galravo.sketchapp.R
import com.galravo.sketchapp.data.AppDatabase
import com.galravo.sketchapp.data.getSketchable
import com.galravo.sketchapp.data.insertSketchable
import com.galravo.sketchapp.sketchable.layers.ImageLayer
import com.galravo.sketchapp.sketchable.serializer.SketchableSerializer
import com.galravo.sketchapp.utils.logIt
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import java.io.File
import java.util.UUID

object SketchableImporter {

    sealed class ImportResult(@StringRes val message: Int) {

        object Success : ImportResult(R.string.import_sketchable_msg)

        /**
         * Some files were imported, the others were not .sketch files or couldn't be read.
         */
        object PartlyImported : ImportResult(R.string.import_partly_msg)

        /**
         * None of the files was a .sketch file that could be read.
         */
        object InvalidFile : ImportResult(R.string.import_invalid_file)

    }

    private val serializer = Json { serializerBuilder() }

    /**
     * Imports every .sketch file in uris into the database; a file that fails is skipped and the
     * others still import.
     */
    fun import(context: Context, uris: List<Uri>, database: AppDatabase): ImportResult {
        val failed = uris.count { uri ->
            try {
                importFile(context, uri, database)
                false
            } catch (e: Exception) {
                e.logIt("error importing sketchable from $uri")
                true
            }
        }
        return when {
            failed == 0 -> ImportResult.Success
            failed < uris.size -> ImportResult.PartlyImported
            else -> ImportResult.InvalidFile
        }
    }

    /**
     * The exporter's reverse: the embedded images are written into app storage under new names and
     * the image layers point at them. Written images are deleted again if the sketch isn't stored.
     */
    @OptIn(ExperimentalSerializationApi::class)
    private fun importFile(context: Context, uri: Uri, database: AppDatabase) {
        val sketchable = context.contentResolver.openInputStream(uri).let { stream ->
            requireNotNull(stream) { "can't open $uri" }
            stream.use { serializer.decodeFromStream<SerializedSketchable>(it) }
        }

        // Image name in the file to the absolute path it was written to
        val writtenImages = mutableMapOf<String, String>()

        try {
            val layers = SketchableSerializer.deserialize(sketchable.map.content).map { layer ->
                if (layer is ImageLayer.Saved) {
                    val bytes = sketchable.images[layer.path] ?: return@map layer
                    val path = writtenImages.getOrPut(layer.path) {
                        val extension = File(layer.path).extension
                        val file = File(
                            context.filesDir,
                            UUID.randomUUID().toString() + if (extension.isEmpty()) "" else ".$extension"
                        )
                        file.writeBytes(bytes)
                        file.absolutePath
                    }
                    layer.copy(path)
                } else {
                    layer
                }
            }

            var sketch = sketchable.map.copy(id = null, content = SketchableSerializer.serialize(layers))
            if (database.getSketchable(sketch.uuid) != null) {
                sketch = sketch.copy(uuid = UUID.randomUUID().toString())
            }
            database.insertSketchable(sketch)
        } catch (e: Exception) {
            writtenImages.values.forEach { File(it).delete() }
            throw e
        }
    }

}
