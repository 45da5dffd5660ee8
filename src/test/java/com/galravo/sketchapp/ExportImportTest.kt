/*
 * Drives export and import of sketches through the real main and editor screens under Robolectric,
 * with a stub documents provider whose root is a temporary folder, so every picked folder or file
 * is a plain directory the assertions can list and read. Tests seed sketches with store, which
 * writes a small PNG and a stroke-plus-image layer list to the database and reloads the main
 * model. pick then answers the picker the activity last started for a result, using a tree or
 * document URI from the stub. Exports are checked by decoding the written .sketch JSON or PNG, and
 * imports by comparing the new database rows and copied images with the originals.
 */
package com.galravo.sketchapp

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galravo.sketchapp.activities.EditorActivity
import com.galravo.sketchapp.activities.MainActivity
import com.galravo.sketchapp.controller.importexport.SerializedSketchable
import com.galravo.sketchapp.controller.importexport.SketchableExporter
import com.galravo.sketchapp.controller.importexport.SketchableExporter.ExportOptions.PDFExport
import com.galravo.sketchapp.data.Sketch
import com.galravo.sketchapp.data.getUndeletedSketchables
import com.galravo.sketchapp.data.insertSketchable
import com.galravo.sketchapp.sketchable.layers.ImageLayer
import com.galravo.sketchapp.sketchable.layers.StrokeLayer
import com.galravo.sketchapp.sketchable.serializer.SketchableSerializer
import com.galravo.sketchapp.stubs.StubDocumentsProvider
import com.galravo.sketchapp.stubs.StubDocumentsProvider.Companion.documentUri
import com.galravo.sketchapp.stubs.StubDocumentsProvider.Companion.treeUri
import com.galravo.sketchapp.ui.components.commons.ExportDialogType
import com.galravo.sketchapp.ui.components.main.MainViewModel
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AndroidJUnit4::class)
class ExportImportTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Fresh per test: the stub provider serves this folder, so tree URIs resolve to files inside
     * it.
     */
    private lateinit var docs: File

    private val main get() = rule.activity
    /**
     * Asks the provider on the main activity, so it returns the same MainViewModel the screen
     * renders from, not a new one.
     */
    private val model get() = ViewModelProvider(main)[MainViewModel::class.java]
    /**
     * Text the export result shows on success; waitText polls for it because the export completes
     * asynchronously after the folder is picked.
     */
    private val exported = "Sketches exported successfully"

    @Before
    fun provider() {
        docs = tmp.newFolder("docs")
        // The root must be set before the provider is created below, since every tree and document
        // URI the tests build is resolved against it.
        StubDocumentsProvider.root = docs
        // Registers the stub under its authority so DocumentFile and contentResolver calls made by
        // the app reach the temporary folder.
        Robolectric.buildContentProvider(StubDocumentsProvider::class.java).create(StubDocumentsProvider.AUTHORITY)
    }

    /** Stores a sketch (a stroke around (shift, shift) and a 4x4 image) whose uuid ends in "0abc<n>". */
    private fun store(title: String, n: Int, shift: Float = 0f): Sketch {
        val image = File(main.filesDir, "img$n.png")
        image.outputStream().use {
            // The fill colour changes with n, so each stored sketch gets an image with its own
            // bytes, which the import test compares byte for byte.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(-0x1000000 + n * 0x402010) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val content = SketchableSerializer.serialize(
            listOf(StrokeLayer.Saved(-0x1000000 + n, 10f, listOf(-100f, -50f, 100f, 50f).map { it + shift }), ImageLayer.Saved(image.path, 20f, 30f, 4f, 4f))
        )
        // The uuid's last five characters, "0abc" plus n, are what the expected export names such
        // as "Trip-0abc1.sketch" carry after the title.
        val sketch = Sketch(null, "00000000-0000-0000-0000-0000000abc$n", null, 1, title, content, false, 0, null, emptyList(), 1, n.toLong(), false)
        // The row goes straight into the database, bypassing the model, so the reload below is
        // needed before the card appears on screen.
        main.database.insertSketchable(sketch)
        rule.runOnUiThread { model.reloadSketchables() }
        return sketch
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun clickDesc(text: String) = rule.onNodeWithContentDescription(text).performClick()
    private fun waitText(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Answers the picker the activity started last. */
    private fun pick(activity: Activity, data: Intent) {
        // Lets the click that launched the picker settle, so nextStartedActivityForResult already
        // holds its intent.
        rule.waitForIdle()
        val shadow = shadowOf(activity)
        // Reading nextStartedActivityForResult consumes that entry, and receiveResult hands the
        // data back to the activity as if the picker returned OK.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    /**
     * An empty folder name means the root itself; the folder is created first so the tree URI
     * points at an existing directory.
     */
    private fun pickFolder(activity: Activity, folder: String = ""): File {
        File(docs, folder).mkdirs()
        pick(activity, Intent().setData(treeUri(folder)))
        return File(docs, folder)
    }

    /** Opens the sketch from its card and the editor's options menu. */
    private fun openEditor(sketch: Sketch): EditorActivity {
        click(sketch.title)
        rule.waitForIdle()
        // The card tap only records the editor intent under Robolectric, so the editor is built
        // from it by hand and driven through setup to the resumed state.
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        val editor = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()
        clickDesc("options")
        return editor
    }

    /**
     * Unknown keys are ignored, so the test reads only title, content and images and does not fail
     * on other fields in the file.
     */
    private fun decode(file: File) = Json { ignoreUnknownKeys = true }.decodeFromString(SerializedSketchable.serializer(), file.readText())

    @Test
    fun editorExportsSketchFile() {
        val sketch = store("Trip", 1)
        val editor = openEditor(sketch)
        click("Export as *.sketch")
        val folder = pickFolder(editor)
        waitText(exported)
        // The name is the title, a dash and the uuid's ending, written into the picked folder.
        val file = decode(File(folder, "Trip-0abc1.sketch"))
        assertEquals("Trip", file.map.title)
        assertEquals(SketchableSerializer.deserialize(sketch.content)[0], SketchableSerializer.deserialize(file.map.content)[0])
        // The exported image layer stores only the file name, and the images map under that name
        // holds the PNG bytes copied from filesDir.
        assertEquals(ImageLayer.Saved("img1.png", 20f, 30f, 4f, 4f), SketchableSerializer.deserialize(file.map.content)[1])
        assertEquals(File(main.filesDir, "img1.png").readBytes().toList(), file.images["img1.png"]!!.toList())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun editorExportsPngAtScaleAndViewsIt() {
        // The shift of 600 moves the stroke to 500..700 x 550..650, so the PNG bounds are large
        // enough to show the scale.
        val editor = openEditor(store("Trip", 1, 600f))
        fun export(scale: Float): List<Int> {
            click("Export as PNG")
            // The scale slider is the node exposing SetProgress; setting it directly avoids
            // dragging.
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(scale) }
            click("Export")
            pickFolder(editor)
            waitText("View")
            click("View")
            // The View button starts an ACTION_VIEW intent whose data is the written PNG, which is
            // then decoded through the content resolver.
            val view = shadowOf(editor).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            val png = main.contentResolver.openInputStream(view.data!!).use { BitmapFactory.decodeStream(it) }
            // the stroke's middle (600, 600) lies 900 right of and below the padded bounds' corner
            assertEquals(-0x1000000 + 1, png.getPixel((900 * scale).toInt(), (900 * scale).toInt()))
            return listOf(png.width, png.height)
        }
        // bounds 0..705 x 0..655 (the origin and the stroke), padded by 300 on every side, at the scale chosen
        assertEquals(listOf(652, 627), export(0.5f))
        // Only one file exists after the first export, named like the .sketch export but with a
        // .png ending.
        assertEquals(listOf("Trip-0abc1.png"), docs.list()!!.toList())
        // Closing the result dialog and reopening the options menu is needed before the second
        // export can start.
        click("Close")
        clickDesc("options")
        // At scale 2 the same padded bounds give 1305 * 2 = 2610 by 1255 * 2 = 2510.
        assertEquals(listOf(2610, 2510), export(2f))
    }

    // PdfDocument has no native backend under Robolectric (its handle is 0, so startPage throws
    // "document is closed!"): the PDF tests stop at the named file and the options.
    @Test
    fun editorExportsPdf() {
        val editor = openEditor(store("Trip", 1))
        click("Export as PDF")
        click("Export")
        pickFolder(editor)
        // No success text can appear because writing the PDF fails, so the test waits for any
        // export result on the editor's model instead.
        rule.waitUntil(5000) { editor.model.exportResult != null }
        // From the editor the options ask for one PDF per sketch, unlike the main screen's single
        // PDF.
        assertEquals(false, (editor.model.exportOptions as PDFExport).singlePdf)
        // The named file is created in the folder even though its content cannot be written here.
        assertEquals(listOf("Trip-0abc1.pdf"), docs.list()!!.toList())
    }

    @Test
    fun mainScreenExportsSelectionAndAll() {
        store("Alpha", 1)
        store("Beta", 2)
        // A long press puts the main screen into selection mode with Beta selected.
        rule.onNodeWithText("Beta").performTouchInput { longClick() }
        clickDesc("Open selection menu")
        click("Export")
        click("Export")
        // The first Export opens the dialog and the second confirms it; only the selected sketch
        // lands in the "sel" folder.
        assertEquals(listOf("Beta-0abc2.sketch"), pickFolder(main, "sel").also { waitText(exported) }.list()!!.toList())
        click("Close")
        // Cancel leaves selection mode, so the menu's export below takes every sketch.
        clickDesc("Cancel")
        clickDesc("Open menu")
        click("Export")
        click("Export")
        val all = pickFolder(main, "all").also { waitText(exported) }
        // Titles are sorted because listFiles gives no fixed order.
        assertEquals(listOf("Alpha", "Beta"), all.listFiles()!!.map { decode(it).map.title }.sorted())
    }

    @Test
    fun mainScreenSinglePdfIsOneFileNamedAfterFirstSketch() {
        store("Alpha", 1)
        store("Beta", 2)
        // Sets the dialog type on the model directly instead of going through a menu.
        rule.runOnUiThread { model.exportDialogType = ExportDialogType.PDF }
        click("Export")
        val options = model.exportOptions as PDFExport
        assertEquals(true, options.singlePdf)
        // PdfDocument fails here, and the export reports it instead of throwing
        pickFolder(main)
        waitText("Unknown error")
        // The single PDF is named after Beta, the sketch stored with the larger n, and the file
        // exists although the export reported an error.
        assertEquals(listOf("Beta-0abc2.pdf"), docs.list()!!.toList())
    }

    @Test
    fun importAddsExportedSketches() {
        clickDesc("Open menu")
        click("Import")
        // An empty result intent carries no data or clip, which the import reports with a toast.
        pick(main, Intent())
        assertEquals("No file selected", ShadowToast.getTextOfLatestToast())
        val originals = listOf(store("Alpha", 1), store("Beta", 2))
        // Exports straight into the stub root without the UI, so the two files exist for the
        // import picker below.
        SketchableExporter.exportToDirectory(
            main, originals, DocumentFile.fromTreeUri(main, treeUri())!!, SketchableExporter.ExportOptions.SketchFile
        )
        clickDesc("Open menu")
        click("Import")
        pick(main, Intent().apply {
            // Both files are passed as items of one ClipData, the way a multi-select picker
            // returns them.
            clipData = ClipData.newRawUri(null, documentUri("Alpha-0abc1.sketch")).apply { addItem(ClipData.Item(documentUri("Beta-0abc2.sketch"))) }
        })
        waitText("Sketches imported successfully")
        // Two originals plus two imported copies.
        assertEquals(4, model.sketchables.size)
        originals.forEach { original ->
            val imported = main.database.getUndeletedSketchables().single { it.title == original.title && it.uuid != original.uuid }
            val (stroke, image) = SketchableSerializer.deserialize(original.content)
            val (newStroke, newImage) = SketchableSerializer.deserialize(imported.content)
            assertEquals(stroke, newStroke)
            assertNotEquals((image as ImageLayer.Saved).path, (newImage as ImageLayer.Saved).path)
            // Copying the old layer with the new path proves that only the path differs.
            assertEquals(image.copy(newImage.path), newImage)
            // The image file is copied to its new path with identical bytes.
            assertEquals(File(image.path).readBytes().toList(), File(newImage.path).readBytes().toList())
        }
    }

    @Test
    fun importOfBrokenFileKeepsTheOthers() {
        val sketch = store("Alpha", 1)
        SketchableExporter.exportToDirectory(
            main, listOf(sketch), DocumentFile.fromTreeUri(main, treeUri())!!, SketchableExporter.ExportOptions.SketchFile
        )
        // A file whose content does not decode as an exported sketch.
        File(docs, "broken.sketch").writeText("{\"map\": 1}")
        // Counted before the import so the check below shows only the readable file added an
        // image.
        val images = main.filesDir.list()!!.size
        clickDesc("Open menu")
        click("Import")
        pick(main, Intent().apply {
            clipData = ClipData.newRawUri(null, documentUri("broken.sketch")).apply { addItem(ClipData.Item(documentUri("Alpha-0abc1.sketch"))) }
        })
        waitText("Some files were imported; the others are not .sketch files or couldn't be read")
        // The original Alpha plus its imported copy; the broken file adds nothing.
        assertEquals(2, model.sketchables.size)
        // Exactly one new file appears in filesDir, the image copied for the imported Alpha.
        assertEquals(images + 1, main.filesDir.list()!!.size)
    }

    @Test
    fun exportErrors() {
        // No sketches are stored here, so this export has nothing to write and the test expects
        // the "No file selected" message.
        clickDesc("Open menu")
        click("Export")
        click("Export")
        pickFolder(main)
        waitText("No file selected")
        click("Close")
        File(docs, "note.txt").writeText("x")
        clickDesc("Open menu")
        click("Export")
        click("Export")
        // The tree URI points at a plain file rather than a directory.
        pick(main, Intent().setData(treeUri("note.txt")))
        waitText("The selected file is not a folder")
    }

    @Test
    fun reExportIntoSameFolderWritesCompleteFiles() {
        val sketch = store("Trip", 1)
        val directory = DocumentFile.fromTreeUri(main, treeUri())!!
        // Exports the same sketch twice into the same folder without clearing it.
        repeat(2) { SketchableExporter.exportToDirectory(main, listOf(sketch), directory, SketchableExporter.ExportOptions.SketchFile) }
        // Both exports leave a file in the folder, and each decodes fully with the title intact.
        assertEquals(listOf("Trip", "Trip"), docs.listFiles()!!.map { decode(it).map.title })
    }
}
