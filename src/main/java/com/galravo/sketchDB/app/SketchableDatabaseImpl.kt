/*
 * Puts the database on top of a SQL driver. One driver is shared by the transaction base and both
 * query objects. Schema creates two tables with uuid indexes, reports version 1 and has no
 * migration steps. The two KClass extensions let the interface's companion reach this internal
 * class.
 */
@file:JvmName("SketchableDatabaseImplKt")

package com.galravo.sketchDB.app

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.galravo.sketchDB.SketchableDatabase
import database.MindMapQueries
import database.TagQueries
import kotlin.reflect.KClass

internal class SketchableDatabaseImpl(
        driver: SqlDriver,
) : TransacterImpl(driver), SketchableDatabase {

    /**
     * Built on the same driver that was passed to TransacterImpl, so queries and transactions go
     * through one driver.
     */
    override val mindMapQueries: MindMapQueries = MindMapQueries(driver)

    override val tagQueries: TagQueries = TagQueries(driver)

    object Schema : SqlSchema<QueryResult.Value<Unit>> {

        override val version: Long
            get() = 1

        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {

            // The statement is run with no identifier and 0 parameters, because the DDL binds no
            // arguments.
            driver.execute(null, """
                |CREATE TABLE Sketchable(
                |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                |    uuid TEXT NOT NULL UNIQUE,
                |    cloudId TEXT DEFAULT NULL,
                |    version INTEGER DEFAULT 0 NOT NULL,
                |    title TEXT NOT NULL,
                |    content TEXT NOT NULL,
                |    pinned INTEGER NOT NULL DEFAULT 0,
                |    color INTEGER DEFAULT 0 NOT NULL,
                |    stateUUID TEXT DEFAULT NULL,
                |    tagUIDs TEXT DEFAULT "" NOT NULL,
                |    createdDate INTEGER NOT NULL,
                |    editedDate INTEGER NOT NULL,
                |    deleted INTEGER NOT NULL DEFAULT 0
                |)
            """.trimMargin(), 0)

            driver.execute(null, """
                |CREATE TABLE Tag (
                |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                |    cloudId TEXT DEFAULT NULL,
                |    uuid TEXT NOT NULL UNIQUE,
                |    title TEXT NOT NULL,
                |    deleted INTEGER NOT NULL DEFAULT 0,
                |    createdDate INTEGER NOT NULL,
                |    editedDate INTEGER NOT NULL
                |)
            """.trimMargin(), 0)

            // The uuid columns are already UNIQUE, and these statements add separately named
            // indexes on the same columns.
            driver.execute(null, "CREATE INDEX tasklist_uuid ON Sketchable(uuid)", 0)
            driver.execute(null, "CREATE INDEX tagUUID ON Tag(uuid)", 0)

            return QueryResult.Unit
        }

        // Nothing is done for any oldVersion/newVersion pair, and the callbacks are ignored.
        override fun migrate(
                driver: SqlDriver,
                oldVersion: Long,
                newVersion: Long,
                vararg callbacks: AfterVersion,
        ): QueryResult.Value<Unit> = QueryResult.Unit

    }

}

/**
 * The receiver only scopes the call to SketchableDatabase::class, and it returns the single Schema
 * object.
 */
fun KClass<SketchableDatabase>.getSchema(): SqlSchema<QueryResult.Value<Unit>> = SketchableDatabaseImpl.Schema

/**
 * Each call builds a new implementation with fresh query objects over the given driver.
 */
fun KClass<SketchableDatabase>.newInstance(driver: SqlDriver): SketchableDatabase = (
        SketchableDatabaseImpl(
                driver = driver,
        )
)
