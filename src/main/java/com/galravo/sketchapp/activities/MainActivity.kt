/*
 * Shows the saved sketches in a list or a two-column grid, with a drawer of tag filters, and
 * starts EditorActivity for a tapped sketch or, from the add button, for a new one. onCreate seeds
 * MainViewModel's layout flag from the injected settings and provides the model, database, state
 * and settings as composition locals to everything under MainScreen. The editor is started for a
 * result so that its return reloads the model's sketches. The top bar's remove-ads action runs
 * AppState's billing flow and shows the outcome as a toast.
 */
package com.galravo.sketchapp.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galravo.sketchapp.R
import com.galravo.sketchapp.controller.AppSettings
import com.galravo.sketchapp.controller.AppState
import com.galravo.sketchapp.data.AppDatabase
import com.galravo.sketchapp.data.Sketch
import com.galravo.sketchapp.ui.components.commons.LocalAppSettings
import com.galravo.sketchapp.ui.components.commons.LocalAppState
import com.galravo.sketchapp.ui.components.commons.LocalDatabase
import com.galravo.sketchapp.ui.components.commons.LocalMainScreenState
import com.galravo.sketchapp.ui.components.main.MainTopBar
import com.galravo.sketchapp.ui.components.main.MainViewModel
import com.galravo.sketchapp.ui.components.main.SketchableItem
import com.galravo.sketchapp.ui.components.main.TagFilterList
import com.galravo.sketchapp.ui.theme.SketchableTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * The launcher: lists the saved sketches and opens them in EditorActivity.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * Hilt sets these three fields during super.onCreate; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var appState: AppState

    @Inject
    lateinit var settings: AppSettings

    @Inject
    lateinit var database: AppDatabase

    /**
     * Scoped to this activity by viewModels(), so it outlives configuration changes while the
     * activity is recreated around it.
     */
    private val model by viewModels<MainViewModel>()

    /**
     * The editor saves before it returns (and on pause), so the list is reloaded from the database
     * whatever its result says.
     */
    private val editorLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            model.reloadSketchables()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, so the saved setting overwrites whatever layout flag a view
        // model kept across a rotation.
        model.isGridLayout = settings.isGridLayout
        setContent {
            // appState.themeType is Compose state read inside setContent, so assigning it re-runs
            // this choice; System follows the device's dark setting.
            val isDark = when (appState.themeType) {
                AppSettings.ThemeType.System -> isSystemInDarkTheme()
                AppSettings.ThemeType.Dark -> true
                AppSettings.ThemeType.Light -> false
            }
            // Everything composed inside, down to the drawer, top bar and list items, can read
            // these four objects without having them passed in.
            CompositionLocalProvider(
                LocalMainScreenState provides model,
                LocalDatabase provides database,
                LocalAppState provides appState,
                LocalAppSettings provides settings
            ) {
                SketchableTheme(isDark, false) {
                    MainScreen(isDark)
                }
            }
        }
    }

    @Composable
    private fun MainScreen(isDark: Boolean) {
        val scope = rememberCoroutineScope()
        val drawerState = model.navigationDrawerState
        ModalNavigationDrawer(
            drawerState = drawerState,
            drawerContent = {
                ModalDrawerSheet(modifier = Modifier.width(300.dp)) {
                    // Composed only while the drawer is shown, so its items don't double the
                    // filter menu's and the cards' texts.
                    if (drawerState.isOpen || drawerState.targetValue == DrawerValue.Open) {
                        Text(
                            text = stringResource(R.string.tags),
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.padding(16.dp)
                        )
                        // Picking a filter also closes the drawer; close() suspends while the
                        // drawer animates, hence the launched coroutine.
                        TagFilterList { scope.launch { drawerState.close() } }
                    }
                }
            }
        ) {
            // The Scaffold's inner padding is applied to whichever list is shown, keeping the
            // first items clear of the top bar.
            Scaffold(
                topBar = { MainTopBar(isDarkTheme = isDark, onRemoveAds = ::removeAds) },
                floatingActionButton = {
                    FloatingActionButton(onClick = { openEditor(null) }) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = stringResource(R.string.new_sketch)
                        )
                    }
                }
            ) { padding ->
                val spacing = Arrangement.spacedBy(8.dp)
                val contentPadding = PaddingValues(8.dp)
                // Both branches show the same filtered sketches with the same item; only the
                // arrangement differs: two fixed columns with 8 dp gaps both ways, or one column
                // with 8 dp vertical gaps.
                if (model.isGridLayout) {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.padding(padding),
                        contentPadding = contentPadding,
                        verticalArrangement = spacing,
                        horizontalArrangement = spacing
                    ) {
                        // Keying by uuid ties each item's state to the sketch rather than to its
                        // index when the filter changes the list; two sketches with the same uuid
                        // in one list make the lazy layout throw.
                        items(model.sketchablesFiltered, key = { it.uuid }) {
                            SketchableItem(sketchable = it, onOpen = { openEditor(it) })
                        }
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.padding(padding),
                        contentPadding = contentPadding,
                        verticalArrangement = spacing
                    ) {
                        items(model.sketchablesFiltered, key = { it.uuid }) {
                            SketchableItem(sketchable = it, onOpen = { openEditor(it) })
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the editor on the given sketch, or on a new empty one when sketch is null.
     */
    private fun openEditor(sketch: Sketch?) {
        // Only the uuid goes into the intent, under EditorActivity.UUIDKey; for a new sketch the
        // extra is left out entirely.
        val intent = Intent(this, EditorActivity::class.java)
        if (sketch != null) intent.putExtra(EditorActivity.UUIDKey, sketch.uuid)
        // Started through editorLauncher rather than startActivity, so the list reloads when the
        // editor returns.
        editorLauncher.launch(intent)
    }

    private fun removeAds() {
        // The activity is passed for the store's purchase screen; AppState already calls back on
        // the main thread, where runOnUiThread runs the toast at once.
        appState.removeAds(this) { purchased ->
            runOnUiThread {
                Toast.makeText(
                    this,
                    getString(if (purchased) R.string.purchase_done else R.string.purchase_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

}
