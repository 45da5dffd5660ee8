/*
 * Holds the state of the sketch editor screen. It loads a stored sketch by UUID and turns its
 * serialized layers into live layers placed around the viewport center. It also turns the live
 * layers back into a Sketch row, which is saved to the database or exported to a folder the user
 * picks. Loading waits until sketchableState reports that it is initialized, because layer
 * positions depend on the viewport size. Saving and exporting share currentSketch: once it is set,
 * saving updates the row instead of inserting one, and export uses that stored sketch instead of
 * rebuilding one from the canvas.
 */
package com.galravo.sketchapp.ui.components.editor

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galravo.sketchapp.R
import com.galravo.sketchapp.controller.importexport.SketchableExporter
import com.galravo.sketchapp.data.AppDatabase
import com.galravo.sketchapp.data.Sketch
import com.galravo.sketchapp.data.getSketchable
import com.galravo.sketchapp.data.insertSketchable
import com.galravo.sketchapp.data.updateSketchable
import com.galravo.sketchapp.mapper.utils.ZoomableState
import com.galravo.sketchapp.sketchable.components.overlays.ComposableOverlayState
import com.galravo.sketchapp.sketchable.components.tools.SketchableToolsState
import com.galravo.sketchapp.sketchable.model.SerializableLayer
import com.galravo.sketchapp.sketchable.model.SketchableLayer
import com.galravo.sketchapp.sketchable.model.SketchableState
import com.galravo.sketchapp.sketchable.serializer.SketchableSerializer
import com.galravo.sketchapp.ui.components.commons.ExportDialogType
import com.galravo.sketchapp.ui.components.commons.ExportOptionsState
import com.galravo.sketchapp.utils.logIt
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class EditorViewModel @Inject constructor(private val database: AppDatabase) : ViewModel(),
    ExportOptionsState {

    /**
     * The last loaded or saved sketch. Whether it is null decides between update and insert in
     * saveSketchable, and its id, uuid and metadata carry over into each newly built Sketch.
     */
    var currentSketch : Sketch? = null

    var isExportingLayout = false

    var title by mutableStateOf("")
    var background by mutableStateOf<Color?>(null)

    var exportType = Bitmap.CompressFormat.PNG
    var isExporting: Boolean by mutableStateOf(false)

    override var exportOptions: SketchableExporter.ExportOptions? =
        SketchableExporter.ExportOptions.SketchFile

    var exportResult by mutableStateOf<SketchableExporter.ExportResult?>(null)

    override var exportScale by mutableStateOf(1f)

    override var exportDialogType by mutableStateOf<ExportDialogType?>(null)

    val state: EditorViewModel get() = this

    /**
     * If no sketch matches the UUID, nothing is loaded and the editor state stays as it was.
     */
    fun loadSketchableByUUID(uuid : String){
        val sketchable = database.getSketchable(uuid)
        if(sketchable!=null){
            loadSketch(sketchable)
        }
    }

    private fun loadSketch(sketch: Sketch){
        currentSketch = sketch
        title = sketch.title
        // Deserialization runs at once, but the layers are placed only inside the initialization
        // callback below.
        val layers = SketchableSerializer.deserialize(sketch.content)
        // layers are positioned relative to the viewport, so they are loaded once it is initialized
        sketchableState.onInitialized { _, _ ->
            viewModelScope.launch {
                loadSketchableLayers(layers)
            }
        }
    }

    val zoomableState = ZoomableState()
    val overlayState = ComposableOverlayState()
    val sketchableState = SketchableState(zoomableState)
    val toolsState = SketchableToolsState(sketchableState)

    suspend fun loadSketchableLayers(layers: List<SerializableLayer>) {
        val visibleLayers = mutableListOf<SketchableLayer>()
        // For a 1080x1920 viewport the center is (540, 960), and each layer is shifted by it, so a
        // stored position of (0, 0) lands in the middle of the screen.
        val center = Offset(sketchableState.viewportWidth / 2f, sketchableState.viewportHeight / 2f)
        for (serializedLayer in layers) {
            try {
                // the offset must be added so center is the origin
                val layer = serializedLayer.toLayer(center)
                visibleLayers.add(layer)
            } catch (ex: Exception) {
                ex.logIt("error while loading layer , probably image")
            }
        }
        // The list is replaced on the main thread. Clearing it first keeps a reload from
        // duplicating layers, and the layers are converted beforehand so only the clear and the
        // adds happen here.
        withContext(Dispatchers.Main) {
            sketchableState.layers.clear()
            for (layer in visibleLayers) {
                sketchableState.layers.add(layer)
            }
        }
    }

    private suspend fun exportSketchable() : Sketch?{
        try {
            // When both viewport dimensions are zero, no sketch is built and null is returned.
            if (sketchableState.viewportWidth == 0f && sketchableState.viewportHeight == 0f) {
                return null
            }
            val layers = getSerializableSketchableLayers()
            val content = SketchableSerializer.serialize(layers)
            // Fields of an existing sketch are kept. A new sketch gets a random UUID and the
            // current time as its creation date. editedDate is always the current time, and
            // version is always 1.
            val sketch = Sketch(
                id = currentSketch?.id,
                uuid = currentSketch?.uuid ?: UUID.randomUUID().toString(),
                cloudId = currentSketch?.cloudId,
                version = 1L,
                title = title,
                content = content,
                pinned = currentSketch?.pinned ?: false,
                color = currentSketch?.color ?: 0L,
                stateUUID = currentSketch?.stateUUID,
                tagUIDs = currentSketch?.tagUIDs ?: listOf(),
                createdDate = currentSketch?.createdDate ?: System.currentTimeMillis(),
                editedDate = System.currentTimeMillis(),
                deleted = false
            )
            return sketch
        } catch (ex: Exception) {
            ex.logIt("couldn't save layers")
        }
        // Any failure while serializing leads to null, which saveSketchable reports as false.
        return null
    }

    /**
     * Returns false when no sketch could be built. Otherwise it writes the sketch and stores it in
     * currentSketch, so the next save updates the same row.
     */
    suspend fun saveSketchable() : Boolean{
        val sketch = exportSketchable()
        if(sketch!=null){
            if(currentSketch!=null){
                database.updateSketchable(sketch)
            }else{
                database.insertSketchable(sketch)
            }
            currentSketch = sketch
            return true
        }
        return false
    }

    private suspend fun getSerializableSketchableLayers(): List<SerializableLayer> {
        val layers = mutableListOf<SerializableLayer>()
        // The negative half-viewport is the inverse of the shift used when loading. On a 1080x1920
        // viewport the offset is (-540, -960).
        val center = Offset(-sketchableState.viewportWidth / 2f, -sketchableState.viewportHeight / 2f)
        for (layer in sketchableState.layers) {
            try {
                layers.add(layer.toSerializableLayer(center))
            } catch (ex: Exception) {
                ex.logIt("failed to convert layer to serializable")
            }
        }
        return layers
    }

    fun export(
        context: Context,
        uri: Uri,
    ) {
        // The work runs on the IO dispatcher, with isExporting set around it so the UI can show
        // progress. If no sketch can be built, nothing is exported and isExporting is still reset
        // to false.
        viewModelScope.launch(Dispatchers.IO) {
            isExporting = true
            val exportedSketch = currentSketch ?: exportSketchable()
            exportedSketch?.let { sketch ->
                val dir = DocumentFile.fromTreeUri(context, uri)
                if(dir!=null){
                    // A null exportOptions falls back to exporting a sketch file.
                    exportResult = SketchableExporter.exportToDirectory(context, listOf(sketch), dir, exportOptions ?: SketchableExporter.ExportOptions.SketchFile)
                }else{
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, R.string.no_file_selected, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            isExporting = false
        }
    }

    /**
     * Compose-observed visibility flags for the settings dialog and the top bar menu.
     */
    var settingsDialog by mutableStateOf(false)
    var topBarMenu by mutableStateOf(false)

}
