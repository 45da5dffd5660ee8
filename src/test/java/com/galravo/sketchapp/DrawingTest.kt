/*
 * Compose and Robolectric tests of the editor's drawing model, run inside EditorActivity: swipe
 * strokes, image layers, undo and redo, save and reopen, pinch zoom and rotation, PNG export and
 * the serializer. The helpers read the live SketchableState through the activity's model, so every
 * assertion sees the editor's current layers. Gestures are injected on the root node relative to
 * its centre, so expected geometry depends only on offsets from that point.
 */
package com.galravo.sketchapp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galravo.sketchapp.activities.EditorActivity
import com.galravo.sketchapp.controller.importexport.SketchableExporter.ExportOptions.PNGExport
import com.galravo.sketchapp.data.Sketch
import com.galravo.sketchapp.sketchable.canvas.SketchableDrawingImpl
import com.galravo.sketchapp.sketchable.layers.ImageLayer
import com.galravo.sketchapp.sketchable.layers.StrokeLayer
import com.galravo.sketchapp.sketchable.model.SketchableBounds
import com.galravo.sketchapp.sketchable.model.SketchableState
import com.galravo.sketchapp.sketchable.serializer.SketchableSerializer
import com.galravo.sketchapp.ui.components.editor.EditorViewModel
import com.galravo.sketchapp.ui.components.editor.RotateEnabledHandler
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DrawingTest {

    @get:Rule
    val rule = createAndroidComposeRule<EditorActivity>()

    /**
     * Both getters are read on each access, so they follow whatever activity the rule holds at
     * that moment.
     */
    private val a get() = rule.activity
    private val s get() = a.model.sketchableState

    /**
     * Writes a blank 6 by 4 PNG to the cache directory; the file name is fixed, so each call
     * overwrites the previous one.
     */
    private fun png() = File(a.cacheDir, "p.png").apply {
        outputStream().use { Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * One swipe from 60 px left of centre to 40 px right and 30 px down, which the tests expect to
     * record as a single stroke layer.
     */
    private fun stroke() = rule.onRoot().performTouchInput { swipe(center - Offset(60f, 0f), center + Offset(40f, 30f)) }

    // fingers 200 -> 300 px apart, turning ~29 degrees
    private fun twist() = rule.onRoot().performTouchInput {
        down(0, center - Offset(100f, 0f)); down(1, center + Offset(100f, 0f))
        for (i in 1..10) {
            // Step i places each finger at radius 100 + 5i along 0.05i radians, so step 10 ends at
            // radius 150 and 0.5 rad; 150 / 100 is the 1.5 scale asserted later.
            val d = Offset(cos(i * .05f), sin(i * .05f)) * (100f + 5 * i)
            updatePointerTo(0, center - d); updatePointerTo(1, center + d); move()
        }
        up(0); up(1)
    }

    /**
     * Turns each layer's top-left into integer offsets from the viewport centre, so states with
     * different viewport sizes still compare by position.
     */
    private fun places(st: SketchableState) =
        st.layers.map { (it.bounds.topLeft - Offset(st.viewportWidth / 2, st.viewportHeight / 2)).let { o -> o.x.roundToInt() to o.y.roundToInt() } }

    @Test
    fun strokeAddsLayerThenUndoRedo() {
        stroke()
        val layer = s.layers.single() as StrokeLayer
        // A swipe gives more than two points, and a fresh stroke can be undone but not redone.
        assertTrue(layer.points.size > 2 && s.canUndo && !s.canRedo)
        rule.onNodeWithContentDescription("Undo Icon").performClick()
        assertTrue(s.layers.isEmpty() && !s.canUndo && s.canRedo)
        rule.onNodeWithContentDescription("Redo Icon").performClick()
        // Redo brings back the very same layer instance, not a copy.
        assertSame(layer, s.layers.single())
        assertTrue(s.canUndo && !s.canRedo)
    }

    @Test
    fun addedImageIsCopiedSelectedThenConfirmed() {
        val src = png()
        a.saveAndAddImage(Uri.fromFile(src))
        val layer = s.layers.single() as ImageLayer
        // The picked file is copied into filesDir byte for byte, and the new layer stays selected
        // until Confirm clears it.
        assertEquals(a.filesDir, File(layer.path).parentFile)
        assertTrue(File(layer.path).readBytes().contentEquals(src.readBytes()))
        assertSame(layer, s.selectedLayer)
        rule.onNodeWithContentDescription("Confirm").performClick()
        assertNull(s.selectedLayer)
    }

    @Test
    fun savedSketchReopensWithSamePlaces() {
        stroke()
        a.saveAndAddImage(Uri.fromFile(png()))
        // Moving the image by 30, 12 means the saved places differ from where it was added.
        s.layers[1].move(Offset(30f, 12f))
        rule.onNodeWithContentDescription("Confirm").performClick()
        rule.onNodeWithContentDescription("options").performClick()
        rule.onNodeWithText("Save").performClick()
        // Saving finishes later, so the test polls until currentSketch is set.
        rule.waitUntil(5000) { a.model.currentSketch != null }
        // A second editor opened by uuid must rebuild both layers, in order and at the same
        // offsets from the viewport centre.
        val intent = Intent(a, EditorActivity::class.java).putExtra(EditorActivity.UUIDKey, a.model.currentSketch!!.uuid)
        ActivityScenario.launch<EditorActivity>(intent).use { sc ->
            var m: EditorViewModel? = null
            sc.onActivity { m = it.model }
            rule.waitUntil(5000) { m!!.sketchableState.layers.size == 2 }
            assertEquals(places(s), places(m!!.sketchableState))
            assertEquals(listOf("Stroke", "Image"), m!!.sketchableState.layers.map { it.name })
        }
    }

    @Test
    fun pinchZoomsRotationOffStraightensResetRestores() {
        val z = a.model.zoomableState
        stroke()
        twist()
        // Spreading the fingers from 200 to 300 px gives scale 1.5, and with rotation on the turn
        // must exceed 20 degrees.
        assertEquals(1.5f, z.scale, .05f)
        assertTrue(z.angle > 20f)
        rule.onNodeWithContentDescription("options").performClick()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("RESET").performClick()
        // RESET returns scale, offset and angle to identity.
        assertTrue(z.scale == 1f && z.offset == Offset.Zero && z.angle == 0f)
        Espresso.pressBack()
        stroke()
        // With the transform reset, a second identical swipe records the same points as the first,
        // drawn before any zoom.
        val (before, after) = s.layers.map { (it as StrokeLayer).points.toList() }
        assertEquals(before, after)
        twist()
        // Turning rotation off through the handler zeroes the angle, and a later twist keeps it at
        // 0 while still zooming.
        RotateEnabledHandler(s)(false)
        assertEquals(0f, z.angle)
        twist()
        assertEquals(0f, z.angle)
        // The twist after the reset gives 1.5 and the one after rotation is turned off multiplies
        // it to 1.5 × 1.5 = 2.25.
        assertEquals(2.25f, z.scale, .1f)
        // With multi-finger zoom off another twist changes neither the scale nor the layer count,
        // which stays at the two strokes.
        z.multiFingerZoom = false
        twist()
        assertEquals(2.25f, z.scale, .1f)
        assertEquals(2, s.layers.size)
    }

    @Test
    fun previewAndPngExportDrawSameLayers() {
        // A stroke from (10, 20) to (30, -40) with width 4 and a 6 by 4 image at (40, 5).
        val content = SketchableSerializer.serialize(
            listOf(StrokeLayer.Saved(-65536, 4f, listOf(10f, 20f, 30f, -40f)), ImageLayer.Saved(png().path, 40f, 5f, 6f, 4f))
        )
        val preview = SketchableDrawingImpl(content)
        assertEquals(listOf("Stroke", "Image"), preview.layers.map { it.name })
        val b = SketchableBounds(0f, 0f, 0f, 0f)
        // b grows to cover every layer's bounds, giving the content size the export is compared
        // with.
        preview.layers.forEach { with(it.bounds) { b.include(left, top, right, bottom) } }
        val out = ByteArrayOutputStream()
        val sketch = Sketch(null, "uuid-12345", null, 1, "t", content, false, 0, null, listOf(), 0, 0, false)
        PNGExport(1f, TextMeasurer(createFontFamilyResolver(a), Density(a), LayoutDirection.Ltr)).export(a, sketch, out)
        val png = out.toByteArray().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // At scale 1 the exported bitmap is expected to be the content bounds plus 600 px on each
        // axis.
        assertEquals((b.width + 600).roundToInt() to (b.height + 600).roundToInt(), png.width to png.height)
    }

    @Test
    fun serializerRoundTripAndMissingImage() {
        val path = png().path
        val stroke = StrokeLayer(Color.Red, 5f, listOf(Offset(1f, 2f), Offset(3f, 4f)))
        val image = ImageLayer.Saved(path, 7f, 8f, 6f, 4f).toLayer(Offset.Zero)
        // Saving with offset (-10, -20) and loading with (10, 20) cancel out, so points and the
        // image's top-left come back unchanged.
        val saved = listOf(stroke, image).map { it.toSerializableLayer(Offset(-10f, -20f)) }
        val back = SketchableSerializer.deserialize(SketchableSerializer.serialize(saved))
        assertEquals(saved, back)
        val (s2, i2) = back.map { it.toLayer(Offset(10f, 20f)) }
        assertEquals(stroke.points.toList(), (s2 as StrokeLayer).points.toList())
        assertEquals(Color.Red.toArgb() to 5f, s2.color.toArgb() to s2.width)
        assertEquals(Offset(7f, 8f) to path, (i2 as ImageLayer).topLeft to i2.path)
        // A blank string deserializes to no layers.
        assertTrue(SketchableSerializer.deserialize(" ").isEmpty())
        File(path).delete()
        // Once the image file is gone, loading that layer throws FileNotFoundException, while the
        // preview simply leaves the layer out.
        assertTrue(runCatching { back[1].toLayer(Offset.Zero) }.exceptionOrNull() is FileNotFoundException)
        assertEquals(listOf("Stroke"), SketchableDrawingImpl(SketchableSerializer.serialize(back)).layers.map { it.name })
    }

    @Test
    fun newStrokeClearsRedoAndUndoDropsSelection() {
        val st = SketchableState(a.model.zoomableState)
        val (x, y, w) = List(3) { StrokeLayer(Color.Black, 1f) }
        st.addLayer(x); st.addLayer(y)
        st.selectLayer(y)
        // Undoing y also clears its selection.
        st.undo()
        assertTrue(st.canRedo && st.selectedLayer == null)
        // Adding w after an undo discards the redo entry for y, leaving x then w.
        st.addLayer(w)
        assertFalse(st.canRedo)
        assertEquals(listOf(x, w), st.layers.toList())
        // Two undos empty the list; the third finds nothing left to undo.
        st.undo(); st.undo(); st.undo()
        assertTrue(st.layers.isEmpty() && !st.canUndo)
        st.redo()
        assertEquals(listOf(x), st.layers.toList())
        st.layers.remove(x) // deleted in the layers panel: gone from the history too
        // Only w comes back: undo and redo now step over x.
        st.undo(); st.redo()
        assertEquals(listOf(w), st.layers.toList())
    }

    @Test
    fun boundsOfSeveralLayersWithPadding() {
        val b = SketchableBounds(0f, 0f, 0f, 0f)
        StrokeLayer.Saved(0, 4f, listOf(10f, 20f, 30f, -40f)).updateBounds(b)
        ImageLayer.Saved("x", -50f, 5f, 20f, 10f).updateBounds(b)
        StrokeLayer.Saved(0, 4f, listOf()).updateBounds(b)
        b.padding(10f)
        // The expected values fit each stroke point being widened by half its width 4, giving x
        // 8..32 and y -42..22; with the image at x -50..-30, y 5..15 and the empty stroke adding
        // nothing, the box is -50..32 by -42..22, and padding 10 gives -60, -52, 42, 32, width 102
        // and height 84.
        assertEquals(listOf(-60f, -52f, 42f, 32f, 102f, 84f), listOf(b.left, b.top, b.right, b.bottom, b.width, b.height))
    }
}
