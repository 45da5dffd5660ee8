package com.galravo.sketchapp.data

import kotlinx.serialization.Serializable

/**
 * Only id has a default, so every other field must be passed when constructing.
 */
@Serializable
data class Sketch(
    val id: Long? = null,
    val uuid: String,
    val cloudId: String?,
    val version: Long,
    val title: String,
    val content: String,
    val pinned: Boolean,
    val color: Long,
    val stateUUID: String?,
    val tagUIDs: List<String>,
    val createdDate: Long,
    val editedDate: Long,
    val deleted: Boolean
)
