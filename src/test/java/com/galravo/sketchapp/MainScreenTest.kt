/*
 * Checks the main screen's sketch list against a database seeded before each launch: which
 * sketches appear as cards, their order by edit date and pinning, list or grid layout, search, tag
 * filtering, selection, tag marking and deletion. The activity runs in an ActivityScenario while
 * an empty compose rule finds its nodes, and restart closes and relaunches it to show that a
 * setting or change persists. Assertions mix on-screen bounds and text with reads of the same
 * database the activity uses, and Robolectric shadows check the intents that open the editor.
 */
package com.galravo.sketchapp

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.galravo.sketchDB.SketchableDatabase
import com.galravo.sketchapp.activities.EditorActivity
import com.galravo.sketchapp.activities.MainActivity
import com.galravo.sketchapp.controller.AppSettings
import com.galravo.sketchapp.data.*
import com.galravo.sketchapp.sketchable.layers.StrokeLayer
import com.galravo.sketchapp.sketchable.serializer.SketchableSerializer
import com.galravo.sketchapp.utils.format
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A 2000dp tall screen lets all the seeded cards be laid out together so their bounds can be
 * compared; native graphics let the pixel check draw the real view.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {

    /**
     * The empty rule launches nothing itself; it finds the nodes of whatever the ActivityScenario
     * composes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<SketchableApp>()
    /**
     * Opens sketchable.db on the application context, and the tests rely on the launched activity
     * reading the rows inserted here.
     */
    private val db = AppDatabase(SketchableDatabase(AndroidSqliteDriver(SketchableDatabase.schema, context, "sketchable.db")))
    private val work = Tag(title = "Work", createdDate = 1)
    private val home = Tag(title = "Home", createdDate = 2)
    /**
     * A Compose colour keeps its ARGB value in the upper 32 bits of value, so the shift yields the
     * same int as android.graphics.Color.RED, which the pixel check looks for.
     */
    private val red = StrokeLayer.Saved(Color.Red.value.shr(32).toInt(), 40f, listOf(-200f, -200f, 200f, 200f))
    /**
     * The title doubles as the uuid, so getSketchable and UUIDKey extras can use the title; the
     * tests expect cards with a larger editedDate to appear higher in the list.
     */
    private fun sketch(title: String, edited: Long, vararg tags: Tag) = Sketch(
        uuid = title, cloudId = null, version = 1, title = title, content = SketchableSerializer.serialize(listOf(red)),
        pinned = false, color = 0, stateUUID = null, tagUIDs = tags.map { it.uuid }, createdDate = edited * 86_400_000,
        editedDate = edited, deleted = false
    )
    private val alpha = sketch("Alpha", 3, work)
    private val beta = sketch("Beta", 2, work, home)
    private val gamma = sketch("Gamma", 1)
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun seed() {
        listOf(work, home).forEach { db.insertTag(it) }
        listOf(alpha, beta, gamma, sketch("Old", 4)).forEach { db.insertSketchable(it) }
        // Old is inserted and then deleted, so the list must leave it out even though its row was
        // written.
        db.deleteSketchable(sketch("Old", 4).copy(cloudId = "cloud"))
        // The activity is launched only after seeding, so its first load sees every row.
        launch()
    }

    @After
    fun close() = scenario.close()

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
    }

    private fun restart() { scenario.close(); launch() }
    private fun activity(): MainActivity {
        var activity: MainActivity? = null
        // onActivity runs the block on the main thread before returning, so the captured activity
        // is set when it is read.
        scenario.onActivity { activity = it }
        return activity!!
    }

    private fun shadow() = shadowOf(activity())
    private fun click(description: String) = rule.onNodeWithContentDescription(description).performClick()
    private fun text(t: String) = rule.onNodeWithText(t)
    private fun bounds(t: String) = text(t).getBoundsInRoot()
    private fun longPress(t: String) = text(t).performTouchInput { longClick() }
    /**
     * Clickable but not selectable, so a drawer or menu entry is hit instead of a selectable node
     * that shows the same text.
     */
    private fun item(t: String) = rule.onNode(hasText(t) and hasClickAction() and !isSelectable()).performClick()
    /**
     * Tag rows in the mark-tags dialog are the toggleable nodes, which is how their on or off
     * state is read.
     */
    private fun row(t: String) = rule.onNode(hasText(t) and isToggleable())
    private fun count(t: String, n: Int) = rule.onAllNodesWithText(t).assertCountEquals(n)
    /**
     * Checks the three seeded titles both ways: the named ones exist and the rest are absent.
     */
    private fun shown(vararg titles: String) = listOf("Alpha", "Beta", "Gamma").forEach {
        if (it in titles) text(it).assertExists() else text(it).assertDoesNotExist()
    }

    @Test
    fun listShowsEveryUndeletedSketchAsACard() {
        shown("Alpha", "Beta", "Gamma")
        text("Old").assertDoesNotExist()
        count("Work", 2)
        count("Home", 1)
        listOf(alpha, beta, gamma).forEach { text(it.createdDate.format()).assertExists() }
        // The formatted date includes a time of day such as " 9:05 ".
        assertTrue(Regex(" \\d{1,2}:\\d\\d ").containsMatchIn(alpha.createdDate.format()))
        val card = text("Gamma").fetchSemanticsNode().boundsInWindow
        val view = activity().window.decorView
        // Renders the whole window into a bitmap so the card's preview can be checked for the
        // stroke's exact red.
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        assertTrue((card.left.toInt() until card.right.toInt()).any { x ->
            (card.top.toInt() until card.bottom.toInt()).any { y -> screen.getPixel(x, y) == android.graphics.Color.RED }
        })
    }

    @Test
    fun layoutSwitchesBetweenListAndGridAndIsKept() {
        // In a list the cards share a left edge; in a grid Alpha and Beta sit side by side,
        // sharing a top but not a left edge.
        assertEquals(bounds("Alpha").left, bounds("Beta").left)
        click("Open menu")
        click("Grid layout")
        assertTrue(AppSettings(context).isGridLayout)
        // Relaunching proves the grid choice comes from the saved setting, not from state held by
        // the old activity.
        restart()
        assertEquals(bounds("Alpha").top, bounds("Beta").top)
        assertNotEquals(bounds("Alpha").left, bounds("Beta").left)
        click("Open menu")
        click("List layout")
        restart()
        assertEquals(bounds("Alpha").left, bounds("Beta").left)
    }

    @Test
    fun editorOpensNewOrTappedSketchAndListShowsTheSavedChange() {
        click("New sketch")
        val created = shadow().nextStartedActivity
        assertEquals(EditorActivity::class.java.name, created.component!!.className)
        // A new sketch opens the editor without a UUIDKey extra, while a tapped card passes its
        // uuid.
        assertFalse(created.hasExtra(EditorActivity.UUIDKey))
        text("Beta").performClick()
        val opened = shadow().nextStartedActivity
        assertEquals("Beta", opened.getStringExtra(EditorActivity.UUIDKey))
        db.updateSketchable(beta.copy(title = "Beta 2", editedDate = 9))
        // The result names Beta, so the list reloads it from the database; its editedDate of 9 now
        // beats Alpha's 3 and moves it to the top.
        shadow().receiveResult(opened, RESULT_OK, Intent().putExtra(EditorActivity.UUIDKey, "Beta"))
        rule.waitForIdle()
        text("Beta").assertDoesNotExist()
        assertTrue(bounds("Beta 2").top < bounds("Alpha").top)
    }

    @Test
    fun searchFiltersByTitleIgnoringCase() {
        click("Search")
        val field = rule.onNode(hasSetTextAction())
        // "eTA" matches only Beta, which shows that case is ignored.
        field.performTextInput("eTA")
        shown("Beta")
        // A query of only spaces filters nothing.
        field.performTextReplacement("  ")
        shown("Alpha", "Beta", "Gamma")
        field.performTextReplacement("gam")
        shown("Gamma")
        // Cancel closes the field and clears the query, so every sketch shows again.
        click("Cancel")
        field.assertDoesNotExist()
        shown("Alpha", "Beta", "Gamma")
    }

    @Test
    fun filterByTagFromDrawerOrMenu() {
        // The drawer opened by "Menu" lists the tags; choosing Home leaves only Beta.
        click("Menu")
        item("Home")
        shown("Beta")
        click("Filter")
        item("All")
        shown("Alpha", "Beta", "Gamma")
        click("Filter")
        item("Work")
        shown("Alpha", "Beta")
    }

    @Test
    fun longPressSelectsTapTogglesCancelClearsSelectAllTakesListed() {
        longPress("Alpha")
        // The toolbar shows the selection count as text.
        text("1").assertExists()
        text("Beta").performClick()
        text("2").assertExists()
        text("Alpha").performClick()
        text("1").assertExists()
        // In selection mode a tap toggles the card instead of opening the editor.
        assertNull(shadow().nextStartedActivity)
        click("Cancel")
        text("1").assertDoesNotExist()
        click("Filter")
        item("Work")
        longPress("Alpha")
        click("Open selection menu")
        // With the Work filter on, Select all takes only the two listed sketches, not Gamma.
        text("Select all").performClick()
        text("2").assertExists()
    }

    @Test
    fun pinnedSketchesComeFirstAndStayPinned() {
        longPress("Gamma")
        click("Pin selected sketches")
        // Gamma has the oldest edit date, so being above Alpha shows that pinned sketches come
        // first.
        assertTrue(bounds("Gamma").top < bounds("Alpha").top)
        restart()
        assertTrue(bounds("Gamma").top < bounds("Alpha").top)
        longPress("Gamma")
        click("Unpin selected sketches")
        // Once unpinned, Gamma falls back to date order below Beta, and the database row is
        // updated too.
        assertTrue(bounds("Gamma").top > bounds("Beta").top)
        assertFalse(db.getSketchable("Gamma")!!.pinned)
    }

    @Test
    fun pinAfterTheListReloadsMovesTheSelectedSketch() {
        longPress("Gamma")
        click("New sketch")
        // Delta, with the newest edit date, arrives while Gamma is still selected.
        db.insertSketchable(sketch("Delta", 9))
        shadow().receiveResult(shadow().nextStartedActivity, RESULT_OK, Intent().putExtra(EditorActivity.UUIDKey, "Delta"))
        rule.waitForIdle()
        // The reload after the editor result keeps the selection of one sketch.
        text("1").assertExists()
        click("Pin selected sketches")
        // The pin reaches Gamma after the reload, placing it above even the newest sketch.
        assertTrue(bounds("Gamma").top < bounds("Delta").top)
    }

    @Test
    fun markTagsGivesEverySelectedSketchTheCheckedTags() {
        longPress("Beta")
        text("Gamma").performClick()
        click("Mark tags")
        // Both rows start on, since Beta carries both tags while Gamma carries none.
        row("Home").assertIsOn()
        row("Work").assertIsOn().performClick().assertIsOff()
        // A tag typed and added here starts off and must be checked before Done.
        rule.onNode(hasSetTextAction()).performTextInput("Urgent")
        text("Add").performClick()
        row("Urgent").assertIsOff().performClick()
        text("Done").performClick()
        count("Urgent", 2)
        val tags = db.getSketchable("Gamma")!!.tagUIDs
        // Home comes before Urgent in the stored tag list.
        assertEquals(listOf(home.uuid), tags.take(1))
        // Beta and Gamma end with identical tags, Work removed, while the unselected Alpha keeps
        // only Work.
        assertEquals(listOf(tags, tags, listOf(work.uuid)), listOf(beta, gamma, alpha).map { db.getSketchable(it.uuid)!!.tagUIDs })
        restart()
        count("Urgent", 2)
        // After the relaunch the cards show the saved tags: Home and Urgent on two cards, Work
        // only on Alpha.
        count("Home", 2)
        count("Work", 1)
        longPress("Alpha")
        click("Mark tags")
        row("Home").performClick()
        text("Done").performClick()
        click("Filter")
        item("Home")
        // Alpha now has Home as well, so the Home filter shows all three.
        shown("Alpha", "Beta", "Gamma")
    }

    @Test
    fun deleteAfterConfirmRemovesSelectedSketches() {
        longPress("Alpha")
        text("Beta").performClick()
        click("Delete selected sketches")
        text("Do you want to delete the selected sketches?").assertExists()
        // Nothing is removed until the confirmation is accepted.
        text("OK").performClick()
        shown("Gamma")
        // Both selected rows are gone from getSketchable, and only Gamma stays listed.
        assertNull(db.getSketchable("Alpha"))
        assertNull(db.getSketchable("Beta"))
    }
}
