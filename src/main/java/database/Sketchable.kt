/*
 * Immutable record of identifiers, version, title, content, colour, flags and timestamps, with tag
 * UIDs packed into one String.
 */
package database

data class Sketchable(
    val id: Long,
    val uuid: String,
    val cloudId: String?,
    val version: Long,
    val title: String,
    val content: String,
    val pinned: Boolean,
    val color: Long,
    val stateUUID: String?,
    val tagUIDs: String,
    val createdDate: Long,
    val editedDate: Long,
    val deleted: Boolean
)
