/*
 * Declares the database entry point. It is a transacter that exposes the mind-map and tag query
 * objects, and its companion gets the schema and builds instances through the KClass extensions.
 */
package com.galravo.sketchDB

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.galravo.sketchDB.app.getSchema
import com.galravo.sketchDB.app.newInstance
import database.MindMapQueries
import database.TagQueries

interface SketchableDatabase : Transacter {

    val mindMapQueries: MindMapQueries

    val tagQueries: TagQueries

    companion object {

        /**
         * This is a getter, so each read calls getSchema again and gets the same Schema object
         * back.
         */
        val schema: SqlSchema<QueryResult.Value<Unit>> get() = SketchableDatabase::class.getSchema()

        operator fun invoke(driver: SqlDriver): SketchableDatabase {
            return SketchableDatabase::class.newInstance(driver)
        }

    }

}
