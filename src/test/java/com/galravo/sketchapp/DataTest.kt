/*
 * Checks AppDatabase against a real SQLite file through SQLDelight's Android driver under
 * Robolectric: insert and update, ordering, pin and tag updates, deletion and tag filtering. open
 * builds a fresh wrapper over the same file, so reading through a second open shows the data
 * reached the database.
 */
package com.galravo.sketchapp

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.galravo.sketchDB.SketchableDatabase
import com.galravo.sketchapp.data.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DataTest {

    private fun open() = AppDatabase(
        SketchableDatabase(AndroidSqliteDriver(SketchableDatabase.schema, ApplicationProvider.getApplicationContext(), "data.db"))
    )

    private val db = open()

    /**
     * Builds a sketch whose title comes from its uuid, so "a" gives "Ta"; tests vary only the
     * uuid, editedDate and tagUIDs.
     */
    private fun sketch(uuid: String, edited: Long = 1, tags: List<String> = emptyList()) = Sketch(
        uuid = uuid, cloudId = null, version = 1, title = "T$uuid", content = "[]", pinned = false, color = 5,
        stateUUID = null, tagUIDs = tags, createdDate = 100, editedDate = edited, deleted = false
    )

    @Test
    fun savingInsertsThenUpdatesTheSameRow() {
        val s = sketch("a", tags = listOf("t1"))
        db.insertSketchable(s)
        val stored = db.getSketchable("a")!!
        // The stored row equals the input once the database id is copied over.
        assertEquals(s.copy(id = stored.id), stored)
        // createdDate 999 is passed in, yet the expected row keeps 100: the update changes title,
        // version, editedDate and stateUUID but not the creation date.
        db.updateSketchable(s.copy(title = "New", version = 2, createdDate = 999, editedDate = 50, stateUUID = "st"))
        assertEquals(
            s.copy(id = stored.id, title = "New", version = 2, editedDate = 50, stateUUID = "st"),
            db.getSketchable("a")
        )
        assertEquals(1, db.getUndeletedSketchables().size)
        assertNull(db.getSketchable("unknown"))
    }

    @Test
    fun undeletedSketchesListNewestEditedFirst() {
        // Edited dates 20, 30 and 10 must come back as b, a, c, newest edit first.
        listOf(sketch("a", 20), sketch("b", 30), sketch("c", 10)).forEach { db.insertSketchable(it) }
        assertEquals(listOf("b", "a", "c"), db.getUndeletedSketchables().map { it.uuid })
    }

    @Test
    fun pinsAndTagsChangeEveryGivenSketchAndSurviveReopening() {
        listOf(sketch("a"), sketch("b"), sketch("c", tags = listOf("x"))).forEach { db.insertSketchable(it) }
        val ab = listOf(sketch("a"), sketch("b"))
        // Pin all three, unpin a and b, then re-pin a alone: a and c end pinned, b unpinned.
        db.updatePinned(ab + sketch("c"), true)
        db.updatePinned(ab, false)
        db.updatePinned(ab.take(1), true)
        // Only a and b get the new tags; c keeps its own "x".
        db.updateTags(ab, listOf("t1", "t2"))
        val reopened = open().getUndeletedSketchables().associateBy { it.uuid }
        assertEquals(listOf(true, false, true), listOf("a", "b", "c").map { reopened[it]!!.pinned })
        assertEquals(listOf("t1", "t2"), reopened["a"]!!.tagUIDs)
        assertEquals(listOf("t1", "t2"), reopened["b"]!!.tagUIDs)
        assertEquals(listOf("x"), reopened["c"]!!.tagUIDs)
        // An empty list clears the tags, and the change survives a reopen.
        db.updateTags(ab, emptyList())
        assertEquals(emptyList<String>(), open().getSketchable("a")!!.tagUIDs)
    }

    @Test
    fun deleteRemovesUnsyncedAndOnlyMarksSynced() {
        listOf(sketch("local"), sketch("synced"), sketch("kept")).forEach { db.insertSketchable(it) }
        // A sketch without a cloudId is removed outright; one with a cloudId is only flagged
        // deleted, and both leave the undeleted list.
        db.deleteSketchable(sketch("local"))
        db.deleteSketchable(sketch("synced").copy(cloudId = "cloud"))
        assertNull(db.getSketchable("local"))
        assertEquals(true, db.getSketchable("synced")!!.deleted)
        assertEquals(listOf("kept"), db.getUndeletedSketchables().map { it.uuid })
    }

    @Test
    fun deletedTagsAreNotListed() {
        val kept = Tag(title = "Work", cloudId = "c", createdDate = 5, editedDate = 7)
        db.insertTag(kept)
        // The deleted tag is filtered out, and the kept tag comes back field for field once its id
        // is filled in.
        db.insertTag(Tag(title = "Gone", deleted = true))
        val tags = db.getUndeletedTags()
        assertEquals(listOf(kept.copy(id = tags[0].id)), tags)
    }
}
