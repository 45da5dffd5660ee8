/*
 * Moves Sketch values between Kotlin and the database through the queries on db.mindMapQueries.
 * Reads pass each row through mapper to build a Sketch. Writes join tagUIDs into one
 * comma-separated string. Inserts and updates find rows by uuid, not id.
 */
package com.galravo.sketchapp.data

import kotlinx.serialization.Serializable

/**
 * The same fields also carry the model through kotlinx.serialization.
 */
@Serializable
data class Sketch(
    val id: Long? = null,
    val uuid: String,
    val cloudId: String?,
    val version: Long,
    val title: String,
    val content: String,
    var pinned: Boolean,
    val color: Long,
    val stateUUID: String?,
    val tagUIDs: List<String>,
    val createdDate: Long,
    val editedDate: Long,
    val deleted: Boolean
)

/**
 * Tag UIDs are kept in one column joined by commas, so a tag UID containing a comma would split
 * into two entries on read; an empty column reads as no tags.
 */
private fun mapper(
    id: Long,
    uuid: String,
    cloudId: String?,
    version: Long,
    title: String,
    content: String,
    pinned: Boolean,
    color: Long,
    stateUUID: String?,
    tagUIDs: String,
    createdDate: Long,
    editedDate: Long,
    deleted: Boolean,
) = Sketch(
    id = id,
    uuid = uuid,
    cloudId = cloudId,
    version = version,
    title = title,
    content = content,
    pinned = pinned,
    color = color,
    stateUUID = stateUUID,
    tagUIDs = tagUIDs.split(',').filter { it.isNotEmpty() },
    createdDate = createdDate,
    editedDate = editedDate,
    deleted = deleted
)

/**
 * Each row goes through mapper, so a stored tag string such as "a,b" comes back as ["a", "b"].
 */
fun AppDatabase.getUndeletedSketchables(): List<Sketch> {
    return db.mindMapQueries.selectAllUndeleted(::mapper).executeAsList()
}

/**
 * The id, cloudId and deleted values on the Sketch are not passed to this insert.
 */
fun AppDatabase.insertSketchable(sketchable: Sketch) {
    return db.mindMapQueries.insertSketchable(
        uuid = sketchable.uuid,
        version = sketchable.version,
        title = sketchable.title,
        content = sketchable.content,
        pinned = sketchable.pinned,
        color = sketchable.color,
        stateUUID = sketchable.stateUUID,
        tagUIDs = sketchable.tagUIDs.joinToString(","),
        createdDate = sketchable.createdDate,
        editedDate = sketchable.editedDate
    )
}

/**
 * The row is matched by uuid. createdDate, cloudId and deleted are not passed, so this update
 * leaves them as stored.
 */
fun AppDatabase.updateSketchable(sketchable: Sketch) {
    return db.mindMapQueries.updateSketchable(
        version = sketchable.version,
        title = sketchable.title,
        content = sketchable.content,
        pinned = sketchable.pinned,
        color = sketchable.color,
        stateUUID = sketchable.stateUUID,
        tagUIDs = sketchable.tagUIDs.joinToString(","),
        editedDate = sketchable.editedDate,
        uuid = sketchable.uuid
    )
}

/**
 * One query sets the same flag on every listed uuid. The passed Sketch objects keep their old
 * pinned value.
 */
fun AppDatabase.updatePinned(sketchables: List<Sketch>, pinned: Boolean) {
    return db.mindMapQueries.updatePinned(
        pinned = pinned,
        uuid = sketchables.map { it.uuid }
    )
}

/**
 * The new list replaces each listed sketch's tags. For example, ["x", "y"] is stored as "x,y", and
 * an empty list is stored as an empty column, which reads back as no tags.
 */
fun AppDatabase.updateTags(sketchables: List<Sketch>, tagUIDs: List<String>) {
    return db.mindMapQueries.updateTagUIDs(
        tagUIDs = tagUIDs.joinToString(","),
        uuid = sketchables.map { it.uuid }
    )
}

fun AppDatabase.getSketchable(uuid: String): Sketch? {
    return db.mindMapQueries.selectOne(uuid, ::mapper).executeAsOneOrNull()
}

// Sketches never synced to the cloud are deleted outright; synced ones are only marked as removed
fun AppDatabase.deleteSketchable(sketch: Sketch) {
    // A marked removal also stamps editedDate with the current time.
    if (sketch.cloudId == null) db.mindMapQueries.deleteSketchable(uuid = sketch.uuid)
    else db.mindMapQueries.removeSketchable(
        editedDate = System.currentTimeMillis(),
        uuid = sketch.uuid
    )
}
