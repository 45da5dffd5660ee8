/*
 * Reads the settings and the main view model from composition locals, so it must sit under their
 * providers. The new value is the inverse of model.isGridLayout, not of the stored setting. It is
 * written to settings first and then copied into the view model, which recomposes the icon.
 */
package com.galravo.sketchapp.ui.components.main

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galravo.sketchapp.R
import com.galravo.sketchapp.ui.components.commons.LocalAppSettings
import com.galravo.sketchapp.ui.components.commons.LocalMainScreenState

/**
 * Switches between the list and the grid, keeps the choice in AppSettings, then calls onClick.
 * The icon shows the layout a click switches to.
 */
@Composable
fun LayoutManagerClick(context: Context, isMenuOption: Boolean, onClick: () -> Unit) {
    // Reading this throws if no AppSettings was provided higher up.
    val settings = LocalAppSettings.current
    // Reading this throws if no MainViewModel was provided higher up.
    val model = LocalMainScreenState.current
    IconButton(onClick = {
        settings.isGridLayout = !model.isGridLayout
        model.isGridLayout = settings.isGridLayout
        onClick()
    }) {
        // model.isGridLayout is Compose state, so the icon switches right after the click.
        if (model.isGridLayout) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ViewList,
                contentDescription = stringResource(R.string.list_layout)
            )
        } else {
            Icon(
                imageVector = Icons.Default.GridView,
                contentDescription = stringResource(R.string.grid_layout)
            )
        }
    }
}
