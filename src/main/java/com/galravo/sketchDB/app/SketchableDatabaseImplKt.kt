@file:JvmName("SketchableDatabaseImplKt")

package com.galravo.sketchDB.app

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.galravo.sketchDB.SketchableDatabase
import kotlin.reflect.KClass

/**
 * These KClass extensions let the public companion reach the internal implementation and its
 * Schema object.
 */
fun KClass<SketchableDatabase>.getSchema(): SqlSchema<QueryResult.Value<Unit>> = SketchableDatabaseImpl.Schema

fun KClass<SketchableDatabase>.newInstance(driver: SqlDriver): SketchableDatabase = (
        SketchableDatabaseImpl(
                driver = driver,
        )
)
