/*
 * Hosts the sketch editor screen. It asks the EditorViewModel to load the sketch named by a UUID
 * in the launching intent, then renders the Compose editor with a top-bar menu and a set of
 * dialogs driven by state. Each dialog appears when a flag on the view model or the confirmExit
 * field is set, and dismissing it clears that flag. Export takes two steps: a menu item or the
 * options dialog prepares the export, then the folder picker hands the chosen tree URI to
 * model.export, whose result drives the progress and result dialog. Saving runs
 * model.saveSketchable on the IO dispatcher and reports back on the main thread; it runs on every
 * pause and before exiting, where the result intent carries the sketch UUID back to the caller.
 */
package com.galravo.sketchapp.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.ImageSearch
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.google.android.gms.ads.MobileAds
import com.galravo.sketchapp.R
import com.galravo.sketchapp.controller.AppSettings
import com.galravo.sketchapp.controller.AppState
import com.galravo.sketchapp.controller.importexport.SketchableExporter
import com.galravo.sketchapp.controller.importexport.SketchableExporter.ExportResult.Success
import com.galravo.sketchapp.sketchable.components.dialogs.MessageDialog
import com.galravo.sketchapp.sketchable.components.tools.LayersPanel
import com.galravo.sketchapp.sketchable.components.tools.ToolsPanelState
import com.galravo.sketchapp.sketchable.layers.ImageLayer
import com.galravo.sketchapp.sketchable.utils.DialogBox
import com.galravo.sketchapp.ui.components.commons.ExportDialogType
import com.galravo.sketchapp.ui.components.commons.ExportOptionsDialog
import com.galravo.sketchapp.ui.components.editor.EditorSettingsDialog
import com.galravo.sketchapp.ui.components.editor.EditorViewModel
import com.galravo.sketchapp.ui.theme.SketchableTheme
import com.galravo.sketchapp.utils.getExtension
import com.galravo.sketchapp.utils.logIt
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hilt injects appState and settings during super.onCreate, before the rest of onCreate reads
 * them. The model is scoped to the activity and outlives configuration changes, which loadIntent
 * relies on.
 */
@AndroidEntryPoint(ComponentActivity::class)
class EditorActivity : Hilt_EditorActivity() {

    @Inject
    lateinit var appState: AppState

    @Inject
    lateinit var settings: AppSettings

    val model by viewModels<EditorViewModel>()

    /**
     * Shows the save-and-exit dialog. onBack sets it only when no tools panel is open, and
     * dismissing that dialog clears it; as Compose state, any change recomposes EditorDialogs.
     */
    private var confirmExit by mutableStateOf(false)

    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){

    }

    /**
     * A null tree URI means the picker was cancelled, so nothing is exported. Only the folder is
     * passed to model.export, so the export settings must already be held by the model when
     * launch(null) is called.
     */
    private val exportLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { treeUri ->
            if (treeUri != null) {
                model.export(this,treeUri)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the content draw behind the system bars instead of being inset by the window.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Runs before setContent, so the load is requested before the first composition.
        loadIntent()
        setContent {
            // System follows the device's dark mode and is read again on recomposition; Dark and
            // Light force the theme.
            val isDark = when(appState.themeType){
                AppSettings.ThemeType.System -> isSystemInDarkTheme()
                AppSettings.ThemeType.Dark -> true
                AppSettings.ThemeType.Light -> false
            }
            SketchableTheme(isDark, false) {
                editor()
            }
        }
        // Ad's logic
        MobileAds.initialize(this)
        // The ad loops are started on every onCreate, so a recreated activity starts them again
        // under its new lifecycleScope.
        keepDisplayingAds()
    }

    /**
     * Back closes an open tools panel first and only asks to save and exit once the panel is
     * hidden, so from an open panel it takes two presses to reach the dialog.
     */
    fun onBack() {
        if (model.toolsState.panelState != ToolsPanelState.Hidden) {
            model.toolsState.panelState = ToolsPanelState.Hidden
        } else {
            confirmExit = true
        }
    }

    /**
     * Each item clears model.topBarMenu after its action to close the menu. The sketch-file export
     * launches the folder picker at once, while PNG and PDF only set exportDialogType so that
     * ExportOptionsDialog collects options first and launches the picker itself.
     */
    @Composable
    fun SketchableMenuItems() {
        val menuItemModifier = Modifier.widthIn(min = 160.dp)
        DropdownMenuItem(
            text = { Text("Settings") },
            onClick = { model.state.settingsDialog = true; model.topBarMenu = false },
            modifier = menuItemModifier,
            leadingIcon = { Icon(Icons.Rounded.Settings, "Settings") }
        )
        // Save gives the user no feedback because it passes the default no-op callback.
        DropdownMenuItem(
            text = { Text("Save") },
            onClick = { saveSketchable(); model.topBarMenu = false },
            leadingIcon = { Icon(Icons.Rounded.Save, "Save") }
        )
        DropdownMenuItem(
            text = { Text("Export as *.sketch") },
            onClick = {
                model.exportOptions = SketchableExporter.ExportOptions.SketchFile
                exportLauncher.launch(null)
                model.topBarMenu = false
            },
            leadingIcon = { Icon(Icons.Rounded.ImageSearch, "Export Sketchable") }
        )
        DropdownMenuItem(
            text = { Text("Export as PNG") },
            onClick = {
                model.exportDialogType = ExportDialogType.PNG
                model.topBarMenu = false
            },
            leadingIcon = { Icon(Icons.Rounded.FileDownload, "PNG") }
        )
        DropdownMenuItem(
            text = { Text("Export as PDF") },
            onClick = {
                model.exportDialogType = ExportDialogType.PDF
                model.topBarMenu = false
            },
            leadingIcon = { Icon(Icons.Rounded.FileDownload, "PDF") }
        )
    }

    /**
     * Every dialog is shown purely from state, so several can be open together; each dismiss
     * callback resets the flag that opened it.
     */
    @Composable
    fun EditorDialogs() {
        if (model.state.settingsDialog) {
            EditorSettingsDialog(
                state = model.sketchableState,
                sketchableToolsState = model.toolsState,
                onDismissRequest = { model.state.settingsDialog = false }
            )
        }
        if (confirmExit) {
            // onConfirm starts a background save and leaves confirmExit set. The activity finishes
            // only if the save reports success; otherwise a toast is shown.
            MessageDialog(
                title = stringResource(id = R.string.save_exit),
                message = {
                    Text(text = "Do you want to save the sketch and exit?")
                },
                onConfirm = {
                    saveAndExit()
                },
                onDismissRequest = {
                    confirmExit = false
                }
            )
        }
        if (model.toolsState.isLayersVisible) {
            DialogBox(onDismissRequest = {
                model.toolsState.isLayersVisible = false
            }) {
                // The layerSettings callback forwards to layersVisibleChanged with this activity
                // as context, and layer selection is a no-op here.
                LayersPanel(
                    layerSettings = {
                        model.sketchableState.layersVisibleChanged(this@EditorActivity)
                    },
                    toolsState = model.sketchableState,
                    layerSelected = {},
                    modifier = Modifier
                        .padding(16.dp)
                        .clip(MaterialTheme.shapes.medium)
                        .background(MaterialTheme.colorScheme.background)
                        .padding(horizontal = 8.dp, vertical = 8.dp)
                )
            }
        }

        // Visible while isExporting is set or a result is held. With no result yet it shows a
        // spinner; once a result exists it shows that result's message resource.
        if (model.isExporting || model.exportResult != null) {
            MessageDialog(
                onDismissRequest = {
                    model.isExporting = false
                    model.exportResult = null
                },
                title = stringResource(id = R.string.export),
                message = {
                    val exportResult = model.exportResult
                    if (exportResult == null) {
                        Row(
                            modifier = Modifier,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            CircularProgressIndicator()
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(text = stringResource(id = R.string.exporting_sketchable))
                        }
                    } else {
                        Text(text = stringResource(id = exportResult.message))
                    }
                },
                onConfirm = {
                    val exportResult = model.exportResult
                    if (exportResult is Success && exportResult.uriList.size == 1) {
                        val uri = exportResult.uriList.first()
                        // The grant flag gives the viewer temporary read access to the exported
                        // URI. With zero or several URIs, positiveCaption is null, so no View
                        // button is offered.
                        val viewIntent = Intent(Intent.ACTION_VIEW, uri)
                        viewIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        startActivity(viewIntent)
                    }
                },
                positiveCaption = if (model.exportResult is Success && (model.exportResult as Success).uriList.size == 1)
                    stringResource(id = R.string.view)
                else
                    null,
                negativeCaption = null,
            )
        }

        // Set by the PNG and PDF menu items. onLaunch clears it before opening the folder picker,
        // so the options dialog is gone when the picker returns; a null model background is passed
        // on as Color.Transparent.
        if (model.exportDialogType != null) {
            ExportOptionsDialog(
                state = model,
                onDismissRequest = {
                    model.exportDialogType = null
                },
                onLaunch = {
                    model.exportDialogType = null
                    exportLauncher.launch(null)
                },
                backgroundColor = model.background ?: Color.Transparent
            )
        }
    }

    /**
     * loadAd receives two callbacks, and each starts a coroutine in lifecycleScope, so both loops
     * are cancelled when the activity is destroyed. The first callback passes the value it
     * receives on to interstitialAdLoop.
     */
    fun keepDisplayingAds() {
        appState.loadAd(
            {
                lifecycleScope.launch {
                    interstitialAdLoop(it, this@EditorActivity)
                }
            },
            {
                lifecycleScope.launch {
                    adDisplayLoop(this@EditorActivity)
                }
            }
        )
    }

    private fun loadIntent() {
        // After recreation the kept view model already holds the sketch with its unsaved edits.
        if (model.currentSketch != null) return
        // Without the UUID extra nothing is requested, and the editor shows whatever the model
        // already holds.
        intent.getStringExtra(UUIDKey)?.let { uuid ->
            model.loadSketchableByUUID(uuid)
        }
    }

    /**
     * Reads the URI twice: once to decode a Bitmap for display, and again through a fresh stream
     * to copy the original bytes into filesDir under a random UUID name with the source's
     * extension. The layer is added and selected only if both the decode and the second open
     * succeed; otherwise any opened stream is closed. Exceptions are logged, not thrown.
     */
    fun saveAndAddImage(uri: Uri) {
        try {
            val bmp =
                contentResolver.openInputStream(uri).use { stream ->
                    BitmapFactory.decodeStream(stream)
                }

            val inputStream = contentResolver.openInputStream(uri)

            if (inputStream != null && bmp != null) {
                val file =
                    File(filesDir, "${UUID.randomUUID()}.${uri.getExtension(this)}")
                file.createNewFile()
                FileOutputStream(file).use { out -> inputStream.use { it.copyTo(out) } }
                // The layer keeps the path of the app's own copy in filesDir, not the picked URI.
                val imageLayer = ImageLayer(
                    imageBitmap = bmp.asImageBitmap(),
                    imagePath = file.absolutePath
                )
                model.sketchableState.layers.add(imageLayer)
                model.sketchableState.selectLayer(imageLayer)
            } else {
                inputStream?.close()
            }
        } catch (ex: Exception) {
            ex.logIt()
        }
    }

    /**
     * Launches through the launcher whose result callback is empty, so returning from the viewer
     * does nothing.
     */
    private fun openViewUri(uri: Uri) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.setDataAndType(uri, "image/png")
        launcher.launch(intent)
    }

    /**
     * Compresses with quality 100, which PNG ignores because it is lossless. A null output stream
     * skips the write, the toast and the viewer.
     */
    @Throws(FileNotFoundException::class)
    private fun exportSketchableAsBitmap(uri: Uri, bitmap: Bitmap) {
        contentResolver.openOutputStream(uri)?.use { out ->
            bitmap.compress(model.exportType, 100, out)
            Toast.makeText(this, "Mindmap has been exported successfully", Toast.LENGTH_SHORT).show()
            openViewUri(uri)
        }
    }

    /**
     * Runs on the view model's scope rather than lifecycleScope, so a save survives a
     * configuration change. onSaved always runs on the main thread and receives false if any
     * exception is thrown.
     */
    private fun saveSketchable(onSaved: (saved: Boolean) -> Unit = {}) {
        model.viewModelScope.launch(Dispatchers.IO) {
            try {
                // The save sets currentSketch itself; false means nothing could be saved.
                val saved = model.saveSketchable()
                withContext(Dispatchers.Main) {
                    onSaved(saved)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    e.printStackTrace()
                    onSaved(false)
                }
            }
        }
    }

    /**
     * Saves again even if onPause has just saved; the exit waits for the outcome of this save.
     */
    private fun saveAndExit() {
        saveSketchable { saved ->
            if (saved) {
                exitActivity(updated = true)
            } else {
                Toast.makeText(this, "Mindmap couldn't be saved", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The result tells the caller which sketch changed. The UUID is included only when a sketch is
     * loaded, updated is passed through as given, and deleted is always false here.
     */
    private fun exitActivity(updated: Boolean) {
        val intent = Intent()
        if (model.currentSketch != null) {
            intent.putExtra(UUIDKey, model.currentSketch?.uuid)
        }
        intent.putExtra(UpdatedKey, updated)
        intent.putExtra(DeletedKey, false)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Autosaves on every pause, including when the app goes to the background or the activity
     * finishes, without reporting the outcome.
     */
    override fun onPause() {
        super.onPause()
        saveSketchable()
    }


    /**
     * Intent extra keys shared by the incoming intent, which supplies UUIDKey, and the result
     * intent built in exitActivity.
     */
    companion object {
        val UUIDKey = "uuid"
        val UpdatedKey = "updated"
        val DeletedKey = "deleted"
    }

}
