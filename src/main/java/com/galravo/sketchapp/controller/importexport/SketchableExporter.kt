/*
 * Writes sketches into a document-tree directory as serialized sketch files, PNG images or PDFs.
 * exportToDirectory checks its input, creates one document per sketch (or a single one for a
 * combined PDF), opens its output stream and dispatches on the ExportOptions subtype. PNG and PDF
 * exports first call prepareForExportWithSize, which deserializes the layers into a shared
 * SketchableDrawingImpl and caches the padded bounds centre, the scaled size and the scale factor
 * in fields of this object. renderSketchToCanvas then reads that cached state and draws the layers
 * centred and scaled, so preparing and rendering different sketches must not interleave. A
 * multi-page PDF needs startMultiSketchableDocument, then addPage for each sketch, then
 * finishInto.
 */
package com.galravo.sketchapp.controller.importexport

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.annotation.StringRes
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.documentfile.provider.DocumentFile
import com.galravo.sketchapp.R
import com.galravo.sketchapp.data.Sketch
import com.galravo.sketchapp.mapper.utils.ZoomableState
import com.galravo.sketchapp.sketchable.canvas.SketchableDrawingImpl
import com.galravo.sketchapp.sketchable.layers.ImageLayer
import com.galravo.sketchapp.sketchable.model.SketchableBounds
import com.galravo.sketchapp.sketchable.model.SketchableLayer
import com.galravo.sketchapp.sketchable.serializer.SketchableSerializer
import com.galravo.sketchapp.utils.logIt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToStream
import java.io.File
import java.io.OutputStream

object SketchableExporter {

    /**
     * returns serializer for sketches
     */
    private fun getSerializer(): Json {
        // A new Json instance is built on every call, with its settings applied by
        // serializerBuilder.
        return Json {
            serializerBuilder()
        }
    }

    /**
     * returns a uri if file with provided extension and name created
     */
    private fun createSketchFile(
        directory: DocumentFile,
        sketch: Sketch,
        options: ExportOptions
    ): Uri? {
        // createFile returns null when the provider cannot create the document, which ends in the
        // null return below.
        val file = directory.createFile(options.mimetype, sketch.title)
        file?.apply {
            // Needs a uuid of at least five characters, or substring throws; for title "Garden"
            // and a uuid ending in "4f2a9" with PNG options the name is "Garden-4f2a9.png".
            val newName = sketch.title + "-" + sketch.uuid.substring(sketch.uuid.length - 5) + options.extension
            // A successful renameTo moves uri to the renamed document, which has newName or, if a
            // file already has that name, the name the provider made unique. Null if it fails.
            return if (renameTo(newName)) uri else null
        }
        return null
    }

    /**
     * Each result carries a string resource id for the message shown to the user.
     */
    sealed class ExportResult(@StringRes val message: Int) {

        object OutOfMemory : ExportResult(R.string.out_of_memory)

        /**
         * Holds only the documents that were actually written, so the list can be shorter than the
         * input or empty.
         */
        class Success(
            val uriList: List<Uri>
        ) : ExportResult(R.string.export_sketchable_msg)

        object CantCreateFile : ExportResult(R.string.couldnt_create_file)

        object NoSketchablesSelected : ExportResult(R.string.no_file_selected)

        object NotADirectory : ExportResult(R.string.selected_file_invalid)

        object UnknownError : ExportResult(R.string.unknown_error)

    }

    /**
     * Exports provided sketches as pdf, png or sketch files into provided directory
     */
    fun exportToDirectory(
        context: Context,
        sketches: List<Sketch>,
        directory: DocumentFile,
        options: ExportOptions
    ): ExportResult {
        // OutOfMemoryError is not an Exception, so it passes through the per-sketch catch below
        // and is turned into OutOfMemory here.
        return try {
            if (!directory.isDirectory) {
                return ExportResult.NotADirectory
            }

            if (sketches.isEmpty()) {
                return ExportResult.NoSketchablesSelected
            }

            // The combined PDF is named after the first sketch only.
            if (options is ExportOptions.PDFExport && options.singlePdf) {

                val uri = createSketchFile(directory, sketches[0], options)

                if (uri != null) {

                    // A null stream skips the block and falls through to CantCreateFile; use
                    // closes the stream after finishInto has already closed it.
                    context.contentResolver.openOutputStream(uri)?.use { outputStream ->

                        options.startMultiSketchableDocument()

                        // Each sketch becomes one page, in list order, numbered from 1.
                        sketches.forEach { options.addPage(context, it) }

                        options.finishInto(outputStream)

                        return ExportResult.Success(listOf(uri))
                    }

                }

                // Reached when the document could not be created or its stream could not be
                // opened.
                return ExportResult.CantCreateFile
            } else {

                val sketchUris = mutableListOf<Uri>()

                // The first exception stops the loop and returns UnknownError; documents written
                // for earlier sketches are left in the directory.
                sketches.forEach { sketch ->
                    try {

                        val uri = createSketchFile(directory, sketch, options)

                        // A sketch whose document or stream cannot be opened is skipped silently
                        // and gets no uri in the result.
                        if (uri != null) {
                            context.contentResolver.openOutputStream(uri)?.use { outputStream ->

                                options.apply {
                                    // PDFExport reaches this branch only with singlePdf false, so
                                    // each sketch gets its own one-page document.
                                    when (this) {
                                        is ExportOptions.SketchFile -> export(sketch, outputStream)
                                        is ExportOptions.PDFExport -> exportSingleSketchable(context, sketch, outputStream)
                                        is ExportOptions.PNGExport -> export(context, sketch, outputStream)
                                    }
                                }

                                sketchUris.add(uri)
                            }
                        }

                    } catch (e: Exception) {
                        e.logIt("error exporting sketchable to document file")
                        return ExportResult.UnknownError
                    }
                }

                return ExportResult.Success(sketchUris)

            }
        } catch (e: OutOfMemoryError) {
            return ExportResult.OutOfMemory
        } catch (e: Exception) {
            e.logIt("error exporting sketchables")
            return ExportResult.UnknownError
        }
    }

    /**
     * used to serialize the provided sketch into SerializedSketchable
     * @param sketch (sketch to serialize)
     */
    private fun createSerializedSketchable(sketch: Sketch): SerializedSketchable {

        // The deserialized layers are copied into a mutable list so that image layers can be
        // replaced in place.
        val layers = SketchableSerializer.deserialize(sketch.content).toMutableList()

        val exportedImages: MutableMap<String, ByteArray> = mutableMapOf()

        // The iterator's set replaces the element last returned by next, which forEach has just
        // called; each saved image layer's path is swapped for its bare file name, e.g.
        // "/files/img/abc.png" becomes "abc.png", and the bytes are stored under that name.
        with(layers.listIterator()) {
            forEach { layer ->
                when (layer) {
                    is ImageLayer.Saved -> {
                        try {
                            val file = File(layer.path)
                            set(
                                layer.copy(
                                    file.name
                                )
                            )
                            // Two images with the same file name in different folders share one
                            // map entry, and the later one wins; a failed read is logged and the
                            // loop continues.
                            exportedImages[file.name] = file.readBytes()
                        } catch (e: Exception) {
                            e.logIt()
                        }
                    }
                }
            }
        }

        // The copy has its id cleared and its content re-serialized from the rewritten layers, and
        // it travels together with the image bytes.
        return SerializedSketchable(
            map = sketch.copy(
                id = null,
                content = SketchableSerializer.serialize(layers),
            ),
            images = exportedImages
        )
    }

    /**
     * Assigned by initializeForRender during prepareForExportWithSize and read by
     * renderSketchToCanvas, which therefore needs a prepare call first.
     */
    private lateinit var sketchableState: SketchableDrawingImpl

    private var zoomableState: ZoomableState? = null

    /**
     * Each call replaces the drawing state with one built from the given layers.
     */
    private fun initializeForRender(layers: List<SketchableLayer>) {
        if (zoomableState == null) zoomableState = ZoomableState()

        sketchableState = SketchableDrawingImpl(
            initialLayers = layers,
        )
    }

    /**
     * Holds the sketch, its scaled output size and the scale factor actually used, for the cache
     * check and for renderSketchToCanvas.
     */
    private var preparedSketch: Triple<Sketch, Size, Float>? = null

    // The centre of the padded bounds of the prepared sketch, in sketch coordinates.
    private var preparedCenter = Offset.Zero

    /**
     * call this function before exporting to make sure the canvas of correct size is created
     */
    fun prepareForExportWithSize(sketch: Sketch, options: ExportOptions.CanvasExport, maxSize: Size): Size {
        // The result is cached per sketch: a repeat call with the same uuid, content and scale
        // returns the stored size without rebuilding the layers. renderSketchToCanvas relies on
        // this, since it calls this again right after the export method did and then reads
        // preparedSketch.
        if (preparedSketch?.first?.uuid == sketch.uuid && preparedSketch?.first?.content == sketch.content && preparedSketch?.third == options.scale) {
            // The check compares against the stored factor, which equals options.scale unless the
            // loop below lowered it.
            return preparedSketch!!.second
        }

        var bounds = SketchableBounds(0f, 0f, 0f, 0f)

        val layers = mutableListOf<SketchableLayer>()

        // A layer whose toLayer throws is logged and left out of both the drawing and the bounds.
        SketchableSerializer.deserialize(sketch.content).forEach { serialized ->
            try {
                layers.add(serialized.toLayer(Offset.Zero))
                // bounds is passed to each serialized layer's updateBounds to take in that layer's
                // extent.
                serialized.updateBounds(bounds)
            } catch (e: Exception) {
                e.logIt()
            }
        }

        initializeForRender(layers)

        bounds.padding(300f)
        // Example: padded bounds from (0, 0) to (1000, 500) give a centre of (500, 250) and a base
        // size of 1000 x 500, which becomes 2000 x 1000 at scale 2.
        preparedCenter = Offset((bounds.left + bounds.right) / 2f, (bounds.top + bounds.bottom) / 2f)

        val bitmapSize = Size(bounds.right - bounds.left, bounds.bottom - bounds.top)

        var scaleFactor = options.scale

        // Lowers the scale in steps of 0.1 only while both width and height exceed the limit, so
        // it stops once either one fits; with the infinite limits passed by PDF and PNG export it
        // never runs.
        while ((bitmapSize.width * scaleFactor) > maxSize.width && (bitmapSize.height * scaleFactor) > maxSize.height) {
            scaleFactor -= 0.1f
        }

        val scaledSize = Size(bitmapSize.width * scaleFactor, bitmapSize.height * scaleFactor)

        preparedSketch = Triple(sketch, scaledSize, scaleFactor)

        return scaledSize

    }

    /**
     * extension and mimetype are read by createSketchFile to create and name each document.
     */
    sealed class ExportOptions(val extension: String, val mimetype: String) {

        object SketchFile : ExportOptions(
            extension = ".sketch",
            mimetype = "application/sketchable"
        ) {

            /**
             * Exports the provided sketch into the provided output stream
             * @param sketch (sketch to export)
             * @param outputStream (stream to write sketch to)
             */
            fun export(sketch: Sketch, outputStream: OutputStream) {
                val sketchable = createSerializedSketchable(sketch)
                getSerializer().encodeToStream(sketchable, outputStream)
                // The caller's use block closes this stream once more after this returns.
                outputStream.close()
            }

        }

        /**
         * Shared by the PDF and PNG options; renderSketchToCanvas reads scale and backgroundColor
         * from it.
         */
        interface CanvasExport {
            val scale: Float
            val textMeasurer: TextMeasurer
            val backgroundColor: Color get() = Color.Transparent
        }

        class PDFExport(
            override val scale: Float,
            override val textMeasurer: TextMeasurer,
            val singlePdf: Boolean,
            override val backgroundColor: Color = Color.Transparent
        ) : ExportOptions(
            extension = ".pdf",
            mimetype = "application/pdf"
        ), CanvasExport {

            /**
             * document and pageNumber hold the multi-page session, and a pageNumber of 0 means no
             * session was started.
             */
            private var document: PdfDocument? = null
            private var pageNumber: Int = 0

            fun startMultiSketchableDocument() {
                document = PdfDocument()
                pageNumber = 1
            }

            private var page: PdfDocument.Page? = null

            fun addPage(
                context: Context,
                sketch: Sketch
            ) {

                // check throws IllegalStateException when addPage is called before
                // startMultiSketchableDocument.
                check(pageNumber != 0 && document != null) { "pdf hasn't been started yet" }

                val maxSize = Size(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)

                // The later call inside renderSketchToCanvas hits the cache filled here, so the
                // page and the drawing use the same size.
                val size = prepareForExportWithSize(sketch, this, maxSize)

                // The page size is the scaled size truncated to whole units, so 2000.7 becomes
                // 2000.
                val pageInfo = PdfDocument.PageInfo.Builder(size.width.toInt(), size.height.toInt(), pageNumber).create()

                page = document!!.startPage(pageInfo)

                renderSketchToCanvas(
                    context = context,
                    sketch = sketch,
                    options = this,
                    maxSize = maxSize
                ) {
                    // The page was already started above, so the size handed to this lambda is
                    // ignored.
                    Canvas(page!!.canvas)
                }

                // Each page is finished before the next addPage starts another, since PdfDocument
                // allows only one open page at a time.
                document!!.finishPage(page!!)

                pageNumber++
            }

            fun finishInto(
                outputStream: OutputStream
            ) {

                // Writes the pages, closes the document and the stream, and clears document so
                // another session can start.
                check(document != null) { "pdf hasn't been started yet" }

                document!!.writeTo(outputStream)
                document!!.close()

                outputStream.close()
                document = null
            }


            /**
             * Builds its own one-page document and leaves the multi-page session state untouched.
             */
            fun exportSingleSketchable(context: Context, sketch: Sketch, outputStream: OutputStream) {
                val doc = PdfDocument()

                var page: PdfDocument.Page? = null

                // the page is started once the final canvas size is known
                renderSketchToCanvas(
                    context = context,
                    sketch = sketch,
                    options = this,
                    maxSize = Size(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
                ) { size ->
                    val pageInfo = PdfDocument.PageInfo.Builder(size.width.toInt(), size.height.toInt(), 1).create()
                    // renderSketchToCanvas calls this lambda once with the final size before
                    // drawing, so page is set by the time finishPage runs.
                    val startedPage = doc.startPage(pageInfo)
                    page = startedPage
                    Canvas(startedPage.canvas)
                }

                doc.finishPage(page!!)

                doc.writeTo(outputStream)
                doc.close()

                outputStream.close()
            }

        }

        class PNGExport(
            override val scale: Float,
            override val textMeasurer: TextMeasurer,
            override val backgroundColor: Color = Color.Transparent
        ) : ExportOptions(
            extension = ".png",
            mimetype = "image/png"
        ), CanvasExport {

            /**
             * Exports the provided sketch from the provided context into the provided outputStream
             * @param context (from which to export)
             * @param sketch (sketch to export from context)
             * @param outputStream (to write sketch to)
             */
            fun export(context: Context, sketch: Sketch, outputStream: OutputStream) {

                val maxSize = Size(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)

                val size = prepareForExportWithSize(sketch, this, maxSize)

                // ARGB_8888 uses 4 bytes per pixel, so 2000 x 1000 needs 8,000,000 bytes; an
                // OutOfMemoryError here ends up as ExportResult.OutOfMemory.
                val bitmap = Bitmap.createBitmap(size.width.toInt(), size.height.toInt(), Bitmap.Config.ARGB_8888)

                val bitmapImage = bitmap.asImageBitmap()

                renderSketchToCanvas(
                    context = context,
                    sketch = sketch,
                    options = this,
                    maxSize = maxSize,
                    provideCanvas = { Canvas(bitmapImage) }
                )

                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmapImage.asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, outputStream)

                outputStream.close()
            }

        }

    }

    private fun renderSketchToCanvas(
        context: Context,
        sketch: Sketch,
        options: ExportOptions.CanvasExport,
        maxSize: Size,
        provideCanvas: (Size) -> Canvas,
    ) {
        // Makes sure the cached triple belongs to this sketch before it is read below.
        prepareForExportWithSize(sketch, options, maxSize)

        val preparedSketch = preparedSketch!!
        val bitmapSize = preparedSketch.second
        val scaleFactor = preparedSketch.third

        val drawScope = CanvasDrawScope()
        // The canvas is requested only once the final size is known, which lets the PDF paths size
        // their page from it.
        val canvas = provideCanvas(bitmapSize)

        // Density is taken from the context's display metrics.
        val density = Density(context)
        val layoutDirection = LayoutDirection.Ltr

        // draw swaps in these params for the block and restores the previous ones afterwards
        drawScope.draw(density, layoutDirection, canvas, bitmapSize) {

            with(drawScope) {

                // center is the middle of bitmapSize, and the scale below is applied around it.
                val origin = center

                drawContext.apply {

                    val prevSize = size

                    // save and restore undo the scale, so the supplied canvas is left as it was
                    // found.
                    canvas.save()

                    transform.scale(scaleFactor, scaleFactor, origin)


                    if (options.backgroundColor != Color.Transparent) {
                        // The background is drawn inside the scaled transform, so it is also
                        // scaled around the centre.
                        drawRect(color = options.backgroundColor, size = size)
                    }

                    // Example: size 2000 x 1000, scale 2 and centre (500, 250) give a shift of
                    // (500, 250); the sketch point (500, 250) lands on the canvas centre (1000,
                    // 500), and (0, 0) lands on the canvas corner (0, 0).
                    val centerX = size.width / 2f - preparedCenter.x
                    val centerY = size.height / 2f - preparedCenter.y

                    // Places the centre of the sketch's padded bounds at the canvas centre while
                    // it draws. The translation is reversed right after.
                    transform.translate(centerX, centerY)
                    sketchableState.drawInto(this@with)
                    transform.translate(-centerX, -centerY)

                    canvas.restore()
                    // Puts back the size that was read before drawing.
                    size = prevSize

                }
            }

        }
    }

}
