package com.galravo.sketchapp.data

import com.galravo.sketchDB.SketchableDatabase

/**
 * The app's one database; the queries are reached through the extensions in Sketch.kt and Tag.kt.
 */
class AppDatabase(val db: SketchableDatabase)
