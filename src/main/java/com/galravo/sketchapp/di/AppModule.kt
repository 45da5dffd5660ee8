/*
 * Tells Hilt how to build AppDatabase: a SketchableDatabase opened through an Android SQLite
 * driver on the sketchable.db file, with tables created from SketchableDatabase.schema on first
 * open.
 */
package com.galravo.sketchapp.di

import android.content.Context
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.galravo.sketchDB.SketchableDatabase
import com.galravo.sketchapp.data.AppDatabase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase {
        return AppDatabase(
            SketchableDatabase(AndroidSqliteDriver(SketchableDatabase.schema, context, "sketchable.db"))
        )
    }

}
