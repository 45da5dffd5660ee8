/*
 * Reads and writes three user settings in the private "settings" SharedPreferences file; each
 * getter reads on every access, and each setter saves with apply(), which updates memory at once
 * and writes to disk in the background.
 */
package com.galravo.sketchapp.controller

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Settings kept in SharedPreferences, so they survive restarts.
 */
@Singleton
class AppSettings @Inject constructor(@ApplicationContext context: Context) {

    enum class ThemeType { System, Dark, Light }

    private val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * valueOf throws if the stored text names no ThemeType constant, so renaming a constant breaks
     * reading values saved under the old name.
     */
    var themeType: ThemeType
        get() = ThemeType.valueOf(preferences.getString("themeType", ThemeType.System.name)!!)
        set(value) = preferences.edit().putString("themeType", value.name).apply()

    var isGridLayout: Boolean
        get() = preferences.getBoolean("isGridLayout", false)
        set(value) = preferences.edit().putBoolean("isGridLayout", value).apply()

    /**
     * Set only by AppState.removeAds once the store confirms the purchase.
     */
    var adsRemoved: Boolean
        get() = preferences.getBoolean("adsRemoved", false)
        set(value) = preferences.edit().putBoolean("adsRemoved", value).apply()

}
