/*
 * Holds the main screen's data and UI flags as Compose state: tags and undeleted sketches loaded
 * from the database, the selection, search and tag filter, and dialog and menu switches.
 * sketchablesFiltered derives the visible list from these. Pin changes are not observed, so
 * updateSketchesFiltered must be called after pinning. Import and export run on the IO dispatcher
 * and publish their results on Main, and import also reloads the sketches. export depends on the
 * dialog type set earlier through exportDialogType.
 */
package com.galravo.sketchapp.ui.components.main

import android.content.Context
import android.net.Uri
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextMeasurer
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galravo.sketchapp.controller.importexport.SketchableExporter
import com.galravo.sketchapp.controller.importexport.SketchableImporter
import com.galravo.sketchapp.data.AppDatabase
import com.galravo.sketchapp.data.Sketch
import com.galravo.sketchapp.data.Tag
import com.galravo.sketchapp.data.deleteSketchable
import com.galravo.sketchapp.data.getUndeletedSketchables
import com.galravo.sketchapp.data.getUndeletedTags
import com.galravo.sketchapp.ui.components.commons.ExportDialogType
import com.galravo.sketchapp.ui.components.commons.ExportOptionsState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mime type of exported .sketch files; the import picker accepts it.
 */
val sketchable_type = SketchableExporter.ExportOptions.SketchFile.mimetype

/**
 * Hilt creates this view model with the database injected. init reads tags and sketches straight
 * from the database in the constructor.
 */
@HiltViewModel
class MainViewModel @Inject constructor(val database: AppDatabase) : ViewModel(), ExportOptionsState {

    /** Undeleted tags by uuid. */
    val tags = mutableStateMapOf<String, Tag>()

    /** Only sketches carrying this tag are shown; null shows all. */
    var selectedTag by mutableStateOf<Tag?>(null)

    /**
     * Holds Sketch objects; reloadSketchables swaps them for the freshly loaded ones, matched by
     * uuid.
     */
    val selectedSketches = mutableStateListOf<Sketch>()

    /** Null while the search field is closed. */
    var searchText by mutableStateOf<String?>(null)

    /**
     * This is the view model's own scope, so jobs launched in it are cancelled when the view model
     * is cleared.
     */
    val searchScope: CoroutineScope get() = viewModelScope

    /** Undeleted sketches in database order (newest edited first). */
    val sketchables = mutableStateListOf<Sketch>()

    // Sketch.pinned is not Compose state, so updateSketchesFiltered bumps this after pin changes.
    private var pinChanges by mutableIntStateOf(0)

    /**
     * The sketches shown: those with the selected tag whose title holds the search text (ignoring
     * case; blank matches all), pinned ones first, otherwise in the order of sketchables.
     */
    val sketchablesFiltered: List<Sketch> by derivedStateOf {
        // The value is read only to register pinChanges as a dependency, so bumping it forces a
        // recompute.
        pinChanges
        val tag = selectedTag
        // A null or blank search becomes an empty string, and contains("") is true for every
        // title.
        val search = searchText?.takeIf { it.isNotBlank() }.orEmpty()
        // sortedByDescending on a Boolean puts true first and is stable, so each group keeps the
        // order of sketchables. For example, [A, B(pinned), C] becomes [B, A, C].
        sketchables.filter {
            (tag == null || tag.uuid in it.tagUIDs) && it.title.contains(search, ignoreCase = true)
        }.sortedByDescending { it.pinned }
    }

    /**
     * Starts false here; LayoutManagerClick copies it from AppSettings on each toggle.
     */
    var isGridLayout by mutableStateOf(false)

    /**
     * Plain flags for the top bar menu, filter menu and tag dialog; the UI sets them to open and
     * clear them to close.
     */
    var topBarMenu by mutableStateOf(false)
    var filterMenu by mutableStateOf(false)
    var topBarTagDialog by mutableStateOf(false)

    /**
     * Created with the view model, so the drawer's open state lasts as long as the view model
     * does.
     */
    val navigationDrawerState = DrawerState(DrawerValue.Closed)

    /**
     * A plain var, not Compose state; it stays null until something assigns it.
     */
    var textMeasurer: TextMeasurer? = null

    var isImporting by mutableStateOf(false)
    /**
     * Null until an import finishes; it is set on Main.
     */
    var importResult by mutableStateOf<SketchableImporter.ImportResult?>(null)

    var isExporting by mutableStateOf(false)
    /**
     * Null until an export finishes; it is set on Main.
     */
    var exportResult by mutableStateOf<SketchableExporter.ExportResult?>(null)

    // MainTopBar clears exportDialogType before the folder is picked, so export reads this one.
    private var lastExportType: ExportDialogType? = null

    /**
     * Backs exportDialogType, whose setter also records each non-null value in lastExportType.
     */
    private var dialogType by mutableStateOf<ExportDialogType?>(null)

    override var exportDialogType: ExportDialogType?
        get() = dialogType
        set(value) {
            // Setting null keeps the previous type. For example, SKETCHABLE stays recorded after
            // the dialog closes, until another non-null type is set.
            if (value != null) lastExportType = value
            dialogType = value
        }

    override var exportScale by mutableFloatStateOf(1f)

    /**
     * When this is null, export falls back to SketchFile.
     */
    override var exportOptions: SketchableExporter.ExportOptions? = null

    init {
        // Tags are keyed by uuid, so a repeated uuid keeps the last one read.
        database.getUndeletedTags().forEach { tags[it.uuid] = it }
        reloadSketchables()
    }

    /**
     * The list is cleared and refilled in place, so observers of this state list see the new
     * contents.
     */
    fun reloadSketchables() {
        sketchables.clear()
        sketchables.addAll(database.getUndeletedSketchables())
        // The selection survives a reload only for sketches still present, and it then points to
        // the new objects. For example, if A and B are selected and B is deleted elsewhere, only
        // the new A remains.
        val reloaded = selectedSketches.mapNotNull { selected -> sketchables.find { it.uuid == selected.uuid } }
        selectedSketches.clear()
        selectedSketches.addAll(reloaded)
    }

    fun updateSketchesFiltered() {
        // Any change to this counter invalidates sketchablesFiltered.
        pinChanges++
    }

    fun import(context: Context, uris: List<Uri>) {
        // Set on the calling thread before the launch, so the UI can show progress at once.
        isImporting = true
        viewModelScope.launch(Dispatchers.IO) {
            val result = SketchableImporter.import(context, uris, database)
            // The result and the reload are applied on Main, where the Compose state is read.
            withContext(Dispatchers.Main) {
                importResult = result
                reloadSketchables()
            }
        }
    }

    /**
     * Exports the selection after a selection-mode export, every undeleted sketch otherwise.
     */
    fun export(context: Context, treeUri: Uri) {
        // The selection is captured before the launch, so later changes don't affect this export.
        // null means all undeleted sketches are read from the database on IO.
        val selected = if (lastExportType == ExportDialogType.SKETCHABLE) selectedSketches.toList() else null
        val options = exportOptions ?: SketchableExporter.ExportOptions.SketchFile
        isExporting = true
        viewModelScope.launch(Dispatchers.IO) {
            // fromTreeUri can return null; that case is reported as NotADirectory and nothing is
            // exported.
            val directory = DocumentFile.fromTreeUri(context, treeUri)
            val result = if (directory == null) SketchableExporter.ExportResult.NotADirectory
            else SketchableExporter.exportToDirectory(
                context,
                selected ?: database.getUndeletedSketchables(),
                directory,
                options
            )
            // The result is published on Main, like the import result.
            withContext(Dispatchers.Main) {
                exportResult = result
            }
        }
    }

    fun deleteSketchables(sketchables: List<Sketch>) {
        // Each sketch is deleted in the database, then removed from the in-memory list by uuid, so
        // different objects for the same sketch still match.
        sketchables.forEach { database.deleteSketchable(it) }
        val uuids = sketchables.map { it.uuid }.toSet()
        // this. is needed because the parameter shadows the property of the same name.
        this.sketchables.removeAll { it.uuid in uuids }
    }

}
