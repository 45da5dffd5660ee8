/*
 * Drives EditorActivity end to end through ActivityScenario, Compose test APIs and Robolectric
 * shadows: saving and reopening, picking and dropping images, the tools and layers panels, back
 * handling, settings and theme switching. Each test starts its own scenario through open, which
 * also keeps the live activity in a, and close shuts it down after the test. Saved data is read
 * back through a MainActivity's database, so checks see what was stored and not just the editor's
 * memory.
 */
package com.galravo.sketchapp

import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.DragEvent
import android.view.WindowManagerGlobal
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.galravo.sketchapp.sketchable.canvas.drawSketch
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.drawToBitmap
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galravo.sketchapp.activities.EditorActivity
import com.galravo.sketchapp.activities.MainActivity
import com.galravo.sketchapp.controller.AppSettings
import com.galravo.sketchapp.data.getSketchable
import com.galravo.sketchapp.data.getUndeletedSketchables
import com.galravo.sketchapp.sketchable.layers.ImageLayer
import com.galravo.sketchapp.sketchable.layers.StrokeLayer
import com.galravo.sketchapp.sketchable.serializer.SketchableSerializer
import java.io.File
import org.junit.Assert.*
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(AndroidJUnit4::class)
class EditorTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var a: EditorActivity
    /**
     * Lazily created from a MainActivity only to reach its database handle.
     */
    private val db by lazy { Robolectric.buildActivity(MainActivity::class.java).create().get().database }
    private val state get() = a.model.sketchableState
    private val layers get() = state.layers

    private lateinit var scenario: ActivityScenario<EditorActivity>

    /**
     * Without a uuid the editor opens empty, as the first test checks; the scenario is kept so
     * close can shut it.
     */
    private fun open(uuid: String? = null) = ActivityScenario.launch<EditorActivity>(
        Intent(ctx, EditorActivity::class.java).putExtra(EditorActivity.UUIDKey, uuid)
    ).also { s -> scenario = s; s.onActivity { a = it } }

    @After
    fun close() {
        scenario.close()
        // Idling one more second after closing lets work the editor posted with a delay run before
        // the next test.
        idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
    }

    /**
     * Polls for up to five seconds, idling the main looper before each check so posted work can
     * run.
     */
    private fun waitFor(c: () -> Boolean) = rule.waitUntil(5000) { idleMainLooper(); c() }
    /**
     * Two rounds of looper idling and one-frame clock advances let recomposition and the effects
     * it posts settle.
     */
    private fun settle() = repeat(2) { idleMainLooper(); rule.mainClock.advanceTimeByFrame() }
    private fun node(d: String) = rule.onNodeWithContentDescription(d)
    private fun text(t: String) = rule.onNodeWithText(t)
    private fun menu(item: String) = node("options").performClick().also { text(item).performClick() }
    private fun back() = a.onBackPressedDispatcher.onBackPressed().also { settle() }
    private fun drag(dx: Float = 100f) = rule.onRoot().performTouchInput { swipe(center, center + Offset(dx, 60f)) }.also { settle() }
    /**
     * Waits until the database copy of the current sketch deserializes to count layers, then
     * returns its uuid.
     */
    private fun stored(count: Int): String {
        waitFor {
            a.model.currentSketch?.let { SketchableSerializer.deserialize(db.getSketchable(it.uuid)!!.content).size == count } == true
        }
        return a.model.currentSketch!!.uuid
    }

    private fun imageUri(): Uri = File(ctx.cacheDir, "p.png").apply {
        outputStream().use { Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.let(Uri::fromFile)

    private fun pickImage(): ImageLayer {
        node("Add image").performClick()
        // Add image must launch ACTION_GET_CONTENT; the shadow then returns a result carrying the
        // PNG uri as if a picker had answered.
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(a).receiveResult(started.intent, RESULT_OK, Intent().setData(imageUri()))
        rule.waitForIdle()
        return state.selectedLayer as ImageLayer
    }

    @Test
    fun titleAndLayersAreSavedInsertedThenUpdatedAndReopened() {
        val s = open()
        text("Title").assertExists()
        assertTrue(layers.isEmpty())
        // The title field is the only node with a set-text action on a new sketch.
        rule.onNode(hasSetTextAction()).performTextInput("Trip")
        drag()
        menu("Save")
        val uuid = stored(1)
        // The first save's createdDate is kept so the second save can be shown to leave it alone.
        val created = db.getSketchable(uuid)!!.createdDate
        idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("Trip", db.getSketchable(uuid)!!.title)
        drag(-80f)
        menu("Save")
        stored(2)
        // The second save updates the same row instead of inserting another.
        assertEquals(1, db.getUndeletedSketchables().size)
        assertEquals(created, a.model.currentSketch!!.createdDate)
        val points = layers.map { (it as StrokeLayer).points.toList() }
        s.close()
        open(uuid)
        waitFor { layers.size == 2 }
        text("Trip").assertExists()
        assertEquals(points, layers.map { (it as StrokeLayer).points.toList() })
        drag()
        // Recreating the activity keeps all three layers and the undo history, so undo drops only
        // the newest stroke.
        scenario.recreate().onActivity { a = it }
        settle()
        assertEquals(3, layers.size)
        node("Undo Icon").performClick()
        assertEquals(2, layers.size)
    }

    @Test
    fun reopeningLeavesOutAnImageLayerWhoseFileIsGone() {
        open()
        drag()
        val image = pickImage()
        node("Confirm").performClick()
        menu("Save")
        val uuid = stored(2)
        // Deleting the copied image file after saving leaves only the stroke when the sketch is
        // reopened.
        File(image.path).delete()
        scenario.close()
        open(uuid)
        waitFor { layers.isNotEmpty() }
        assertTrue(layers.single() is StrokeLayer)
    }

    @Test
    fun toolsPanelPenColourIsUsedForNextStroke() {
        open()
        node("Tools").performClick()
        node("Pen colour Red").performClick()
        node("Tools").performClick()
        // Closing the tools panel hides its colour buttons, while the chosen red still applies to
        // the next stroke.
        node("Pen colour Red").assertDoesNotExist()
        drag()
        assertEquals(Color.Red, (layers.single() as StrokeLayer).color)
    }

    @Test
    fun backHidesPanelThenAsksToSaveAndExit() {
        open()
        node("Tools").performClick()
        // The first back only closes the open panel and shows no dialog.
        back()
        node("Pen colour Red").assertDoesNotExist()
        text("Save and exit").assertDoesNotExist()
        back()
        // The second back opens a dialog; Close dismisses it without finishing the activity.
        text("Close").performClick()
        text("Save and exit").assertDoesNotExist()
        assertFalse(a.isFinishing)
        back()
        // OK saves and finishes with RESULT_OK, and the result intent carries the stored sketch's
        // uuid and an updated flag set to true.
        text("OK").performClick()
        waitFor { a.isFinishing }
        val result = shadowOf(a)
        assertEquals(RESULT_OK, result.resultCode)
        assertNotNull(db.getSketchable(result.resultIntent.getStringExtra(EditorActivity.UUIDKey)!!))
        assertTrue(result.resultIntent.getBooleanExtra(EditorActivity.UpdatedKey, false))
    }

    @Test
    fun leavingTheEditorSaves() {
        val s = open()
        drag()
        // Moving to CREATED stops the activity, and the stroke must be stored with no menu action.
        s.moveToState(Lifecycle.State.CREATED)
        stored(1)
    }

    @Test
    fun layersPanelSelectsHidesAndDeletes() {
        open()
        drag()
        val image = pickImage()
        node("Confirm").performClick()
        menu("Layers")
        text("Stroke 0").performClick()
        assertSame(layers[0], state.selectedLayer)
        val reads = mutableSetOf<Any>()
        // Records every state object the sketch drawing reads, so the apply observer can show that
        // hiding a layer changes one of them.
        Snapshot.observe({ reads += it }) {
            CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(android.graphics.Canvas()), Size(9f, 9f)) { drawSketch(this, state) }
        }
        var redrawn = false
        val observer = Snapshot.registerApplyObserver { changed, _ -> redrawn = redrawn || changed.any { it in reads } }
        // Index 1 is the image's row, listed after the stroke.
        rule.onAllNodesWithContentDescription("Hide layer")[1].performClick()
        settle()
        observer.dispose()
        node("Show layer").assertExists()
        assertFalse(image.visible)
        assertTrue(redrawn)
        node("Show layer").performClick()
        assertTrue(image.visible)
        rule.onAllNodesWithContentDescription("Delete layer")[1].performClick()
        // Deleting the image layer also deletes its copied file.
        assertFalse(File(image.path).exists())
        assertEquals(1, layers.size)
    }

    @Test
    fun pickedImageIsSelectedAndDraggable() {
        open()
        val image = pickImage()
        assertTrue(File(image.path).exists())
        assertSame(image, layers.single())
        drag()
        // Dragging 100, 60 from the centre moves the selected image by nearly that much, within 20
        // px on each axis, and adds no stroke.
        assertTrue(image.topLeft.x in 80f..100f && image.topLeft.y in 40f..60f)
        assertEquals(1, layers.size)
    }

    @Test
    fun droppedImageBecomesSelectedLayer() {
        open()
        val clip = ClipData.newRawUri("img", imageUri())
        val view = a.window.decorView
        // A drag start followed by a drop carrying a PNG uri, sent to the window's decor view,
        // must add the image and select it.
        for (action in listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP)) {
            view.dispatchDragEvent(
                DragEventBuilder.newBuilder().setAction(action).setX(50f).setY(50f)
                    .setClipDescription(android.content.ClipDescription("img", arrayOf("image/png"))).setClipData(clip).build()
            )
        }
        rule.waitForIdle()
        assertSame(layers.single(), state.selectedLayer as ImageLayer)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun settingsApplyThemeBackgroundAndZoomOptions() {
        open()
        a.model.zoomableState.angle = 30f
        menu("Settings")
        val switches = rule.onAllNodes(isToggleable())
        // The first switch is the dark theme toggle: turning it on stores Dark both in appState
        // and in settings read afresh from the context.
        switches[0].assertIsOff().performClick().assertIsOn()
        assertEquals(AppSettings.ThemeType.Dark, a.appState.themeType)
        assertEquals(AppSettings.ThemeType.Dark, AppSettings(ctx).themeType)
        node("Background colour").performClick()
        // Tapping the centre of the newest window root chooses some background colour.
        rule.onAllNodes(isRoot()).onLast().performTouchInput { click(center) }
        assertNotNull(a.model.background)
        node("Reset background").performClick()
        val dark = darkColorScheme().background
        // After reset the background is either null or the dark scheme's background.
        assertEquals(dark, a.model.background ?: dark)
        // The final checks expect multi-finger zoom and rotation off and the preset 30 degree
        // angle cleared after these two switches.
        switches[1].performClick()
        switches[2].performClick()
        // The second window root is sampled as the settings dialog; shifting a pixel right by 24
        // bits leaves its alpha, fully opaque before editing.
        val settings = WindowManagerGlobal.getInstance().run { getRootView(viewRootNames[1]) }
        assertEquals(0xff, settings.drawToBitmap().getPixel(30, 60) ushr 24)
        // EDIT plus one second of clock time brings that same pixel's alpha down to 0x4d.
        text("EDIT").performClick()
        rule.mainClock.advanceTimeBy(1000)
        // while editing, the settings dialog lets the editor show through
        assertEquals(0x4d, settings.drawToBitmap().getPixel(30, 60) ushr 24)
        val zoom = a.model.zoomableState
        assertFalse(zoom.multiFingerZoom)
        assertFalse(zoom.rotateEnabled)
        assertEquals(0f, zoom.angle)
        assertTrue(zoom.isEditing)
    }

    @Test
    @Config(qualifiers = "night")
    fun darkSwitchOnDarkSystemStoresLightThenFollowsSystem() {
        open()
        menu("Settings")
        val dark = rule.onAllNodes(isToggleable())[0]
        // Under a night qualifier the dark switch starts on; turning it off stores Light
        // explicitly.
        dark.assertIsOn().performClick().assertIsOff()
        assertEquals(AppSettings.ThemeType.Light, AppSettings(ctx).themeType)
        // Turning it back on stores System rather than Dark, since the system is already dark.
        dark.performClick().assertIsOn()
        assertEquals(AppSettings.ThemeType.System, AppSettings(ctx).themeType)
    }
}
