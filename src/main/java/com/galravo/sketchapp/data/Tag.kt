package com.galravo.sketchapp.data

import java.util.UUID

/**
 * editedDate defaults to createdDate, so an unedited tag has equal timestamps.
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
