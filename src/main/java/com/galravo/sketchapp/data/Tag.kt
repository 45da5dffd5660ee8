/*
 * Maps tag rows to Tag and back: rows from selectAllUndeleted pass through tagMapper into Tag, and
 * insertTag writes a Tag's fields out.
 */
package com.galravo.sketchapp.data

import java.util.UUID

/**
 * editedDate defaults to createdDate, so a new tag starts unedited.
 */
data class Tag(
    val id: Long? = null,
    val cloudId: String? = null,
    val uuid: String = UUID.randomUUID().toString(),
    val title: String,
    val createdDate: Long = System.currentTimeMillis(),
    val editedDate: Long = createdDate,
    val deleted: Boolean = false
)

/**
 * The query passes columns to this mapper by position, so the parameter order (deleted before the
 * dates) must match the query's columns, not Tag's.
 */
private fun tagMapper(
    id: Long,
    cloudId: String?,
    uuid: String,
    title: String,
    deleted: Boolean,
    createdDate: Long,
    editedDate: Long,
) = Tag(
    id = id,
    cloudId = cloudId,
    uuid = uuid,
    title = title,
    createdDate = createdDate,
    editedDate = editedDate,
    deleted = deleted
)

fun AppDatabase.getUndeletedTags(): List<Tag> {
    return db.tagQueries.selectAllUndeleted(::tagMapper).executeAsList()
}

/**
 * id is left to the table; every other field is stored as given.
 */
fun AppDatabase.insertTag(tag: Tag) {
    db.tagQueries.insertTag(
        cloudId = tag.cloudId,
        uuid = tag.uuid,
        title = tag.title,
        deleted = tag.deleted,
        createdDate = tag.createdDate,
        editedDate = tag.editedDate
    )
}
