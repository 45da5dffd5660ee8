/*
 * Builds the main screen's top app bar, which has three modes read from the shared main screen
 * model: selection mode when any sketches are selected, search mode when searchText is non-null,
 * and default mode otherwise. Selection is checked first, so it wins over an open search. Buttons
 * and menu items mostly set flags on the model (topBarMenu, filterMenu, exportDialogType,
 * topBarTagDialog) or write to the database. The dialogs after the bar are shown from those same
 * flags, so a dialog opens when its flag is set and closes when it is cleared. Import and export
 * go through system document pickers whose results are passed to the model, which reports progress
 * and outcome through isImporting/importResult and isExporting/exportResult.
 */
package com.galravo.sketchapp.ui.components.main

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.galravo.sketchapp.R
import com.galravo.sketchapp.controller.importexport.SketchableExporter
import com.galravo.sketchapp.data.Tag
import com.galravo.sketchapp.data.updatePinned
import com.galravo.sketchapp.data.updateTags
import com.galravo.sketchapp.sketchable.components.dialogs.MessageDialog
import com.galravo.sketchapp.ui.components.commons.ExportDialogType
import com.galravo.sketchapp.ui.components.commons.ExportOptionsDialog
import com.galravo.sketchapp.ui.components.commons.LocalDatabase
import com.galravo.sketchapp.ui.components.commons.LocalMainScreenState
import com.galravo.sketchapp.ui.components.commons.TagSelectionDialog
import kotlinx.coroutines.launch

/**
 * TopAppBar is an experimental Material 3 API, hence the opt-in. onRemoveAds is passed straight to
 * the default-mode menu item of the same name.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainTopBar(
    isDarkTheme: Boolean,
    onRemoveAds: () -> Unit,
) {

    // Every mode, menu and dialog below reads and writes this shared model, so the bar and the
    // rest of the main screen stay in step.
    val mainScreenModel = LocalMainScreenState.current
    // Opening the navigation drawer is launched in this scope, because a click handler cannot
    // suspend.
    val scope = rememberCoroutineScope()

    // The delete confirmation flag is local to this composable, unlike the other dialog flags,
    // which live on the model.
    var confirmDelete by remember {
        mutableStateOf(false)
    }

    val database = LocalDatabase.current
    val context = LocalContext.current

    // The text measurer is created once and kept on the model
    var textMeasurer = mainScreenModel.textMeasurer
    if (textMeasurer == null) {
        textMeasurer = rememberTextMeasurer()
        mainScreenModel.textMeasurer = textMeasurer
    }

    // The picker returns the list of chosen document URIs. If the user picks nothing, the list is
    // empty, a toast is shown and the model is never called.
    val importLauncher =
        rememberLauncherForActivityResult(contract = ActivityResultContracts.OpenMultipleDocuments()) {
            if (it.isEmpty()) {
                Toast.makeText(
                    context,
                    context.getString(R.string.no_file_selected),
                    Toast.LENGTH_SHORT
                ).show()
                // Returning here stops an empty list from ever reaching mainScreenModel.import.
                return@rememberLauncherForActivityResult
            }
            mainScreenModel.import(context, it)
        }


    // The tree picker returns null when the user cancels. In that case no export starts and no
    // export dialog state changes.
    val exportLauncher =
        rememberLauncherForActivityResult(contract = ActivityResultContracts.OpenDocumentTree()) {
            if (it != null) {
                mainScreenModel.export(context, it)
            }
        }

    TopAppBar(
        title = {
            when {
                // A non-empty selection shows only the count, for example "3" when three sketches
                // are selected, even if a search is open.
                mainScreenModel.selectedSketches.size > 0 -> {
                    Text(
                        text = mainScreenModel.selectedSketches.size.toString(),
                        style = MaterialTheme.typography.labelLarge
                    )
                }

                // The search field is shown whenever searchText is non-null, including the empty
                // string. An empty string is how the search button enters search mode.
                mainScreenModel.searchText != null -> {
                    OutlinedTextField(
                        value = mainScreenModel.searchText!!,
                        onValueChange = { mainScreenModel.searchText = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = {
                            Text(text = stringResource(R.string.search))
                        },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = Color.Transparent,
                            unfocusedBorderColor = Color.Transparent
                        )
                    )
                }

                else -> {
                    Text(
                        text = stringResource(id = R.string.app_name),
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        },
        navigationIcon = {
            when {
                // Cancelling selection mode only empties the selection list. The bar then falls
                // back to search or default mode on the next recomposition.
                mainScreenModel.selectedSketches.size > 0 -> {
                    IconButton(onClick = {
                        mainScreenModel.selectedSketches.clear()
                    }) {
                        Icon(
                            imageVector = Icons.Default.Cancel,
                            contentDescription = stringResource(R.string.cancel)
                        )

                    }
                }

                mainScreenModel.searchText != null -> {
                    // Setting searchText back to null leaves search mode.
                    IconButton(onClick = { mainScreenModel.searchText = null }) {
                        Icon(
                            imageVector = Icons.Default.Cancel,
                            contentDescription = stringResource(id = R.string.cancel)
                        )
                    }
                }

                // Once the two branches above fail, this condition is always true, so exactly one
                // navigation icon is always shown.
                mainScreenModel.searchText == null -> {
                    IconButton(
                        onClick = {
                            scope.launch {
                                // This runs in the coroutine scope because opening the drawer is
                                // launched as a coroutine rather than called directly from the
                                // click.
                                mainScreenModel.navigationDrawerState.open()
                            }
                        }
                    ) {
                        Icon(
                            imageVector = Icons.Default.Menu,
                            contentDescription = stringResource(id = R.string.menu)
                        )
                    }
                }
            }
        },
        actions = {
            when {
                // No branch covers search mode without a selection, so the bar shows no action
                // buttons while searching.
                mainScreenModel.selectedSketches.size > 0 -> {

                    // For Pinning or Unpinning Sketches
                    if (mainScreenModel.selectedSketches[0].pinned) {
                        // The icon and action follow only the first selected sketch. If the first
                        // sketch is pinned, the whole selection is unpinned, even sketches that
                        // were not pinned. For example, with A pinned and B unpinned, both end up
                        // unpinned.
                        IconButton(onClick = {
                            database.updatePinned(mainScreenModel.selectedSketches, false)
                            mainScreenModel.selectedSketches.forEach {
                                // The database write is followed by the same change on the
                                // in-memory objects. The selection is then cleared and the
                                // filtered list is rebuilt so the new pin state shows at once.
                                it.pinned = false
                            }
                            mainScreenModel.selectedSketches.clear()
                            mainScreenModel.updateSketchesFiltered()
                        }) {
                            Icon(
                                imageVector = Icons.Default.PushPin,
                                contentDescription = stringResource(R.string.unpin_selected_sketches)
                            )
                        }
                    } else {
                        IconButton(onClick = {
                            database.updatePinned(mainScreenModel.selectedSketches, true)
                            mainScreenModel.selectedSketches.forEach {
                                // This mirrors the unpin branch: the database, then the objects,
                                // then clearing and refiltering. Here every selected sketch
                                // becomes pinned.
                                it.pinned = true
                            }
                            mainScreenModel.selectedSketches.clear()
                            mainScreenModel.updateSketchesFiltered()
                        }) {
                            Icon(
                                imageVector = Icons.Outlined.PushPin,
                                contentDescription = stringResource(R.string.pin_selected_sketches)
                            )
                        }
                    }

                    // Only the flag is set here. The tag dialog itself is shown further down when
                    // topBarTagDialog is true.
                    IconButton(onClick = {
                        mainScreenModel.topBarTagDialog = true
                    }) {
                        Icon(
                            imageVector = Icons.Default.Tag,
                            contentDescription = stringResource(R.string.mark_tags)
                        )
                    }

                    // Deletion is not done here. It waits for the confirmation dialog at the end
                    // of the function.
                    IconButton(onClick = {
                        confirmDelete = true
                    }) {
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = stringResource(R.string.delete_selected_sketches)
                        )
                    }

                    // The menu sits in a column with its button so that the dropdown opens
                    // anchored to the overflow icon.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {

                        IconButton(onClick = { mainScreenModel.topBarMenu = true }) {
                            Icon(
                                imageVector = Icons.Default.MoreVert,
                                contentDescription = stringResource(R.string.open_selection_mode_menu)
                            )
                        }

                        DropdownMenu(
                            expanded = mainScreenModel.topBarMenu,
                            onDismissRequest = { mainScreenModel.topBarMenu = false }
                        ) {

                            // Select all adds only the filtered sketches whose uuid is not already
                            // selected, so nothing is added twice. With A, B and C filtered and A
                            // already selected, only B and C are added. Sketches hidden by the
                            // current filter are not added.
                            DropdownMenuItem(
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Default.SelectAll,
                                        contentDescription = stringResource(R.string.action_select_all)
                                    )
                                },
                                text = {
                                    Text(text = stringResource(id = R.string.action_select_all))
                                }, onClick = {
                                    mainScreenModel.selectedSketches.addAll(mainScreenModel.sketchablesFiltered.filter { s -> mainScreenModel.selectedSketches.none { it.uuid == s.uuid } })
                                    mainScreenModel.topBarMenu = false
                                }
                            )

                            // Selection-mode export uses ExportDialogType.SKETCHABLE, while the
                            // default-mode menu uses ExportDialogType.DATABASE. The menu is closed
                            // before the options dialog opens.
                            DropdownMenuItem(
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Default.Backup,
                                        contentDescription = stringResource(R.string.export)
                                    )
                                },
                                text = {
                                    Text(text = stringResource(id = R.string.export))
                                },
                                onClick = {
                                    mainScreenModel.topBarMenu = false
                                    mainScreenModel.exportDialogType = ExportDialogType.SKETCHABLE
                                })
                        }
                    }
                }

                mainScreenModel.searchText == null -> {

                    // An empty string, not null, is what switches the title to the search field.
                    IconButton(onClick = { mainScreenModel.searchText = "" }) {
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = stringResource(R.string.search)
                        )
                    }

                    // The filter icon toggles its menu, so a second tap closes it.
                    IconButton(onClick = {
                        mainScreenModel.filterMenu = !mainScreenModel.filterMenu
                    }) {
                        Icon(
                            imageVector = Icons.Default.FilterAlt,
                            contentDescription = stringResource(R.string.filter)
                        )
                        // The dropdown is placed inside the icon button's content, so it opens
                        // anchored to the filter icon. TagFilterList is given a callback that
                        // closes this menu.
                        DropdownMenu(expanded = mainScreenModel.filterMenu, onDismissRequest = { mainScreenModel.filterMenu = false }) {
                            TagFilterList { mainScreenModel.filterMenu = false }
                        }
                    }

                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        IconButton(onClick = { mainScreenModel.topBarMenu = true }) {
                            Icon(
                                imageVector = Icons.Default.MoreVert,
                                contentDescription = stringResource(R.string.open_menu)
                            )
                        }

                        DropdownMenu(
                            expanded = mainScreenModel.topBarMenu,
                            onDismissRequest = { mainScreenModel.topBarMenu = false }
                        ) {

                            // The layout item's own click does nothing. The trailing
                            // LayoutManagerClick handles the action and closes the menu through
                            // its callback.
                            DropdownMenuItem(
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Default.Layers,
                                        contentDescription = stringResource(R.string.layout)
                                    )
                                },
                                text = {
                                    Text(text = stringResource(R.string.layout))
                                },
                                trailingIcon = {
                                    LayoutManagerClick(
                                        LocalContext.current,
                                        isMenuOption = true
                                    ) {
                                        // The callback only closes the overflow menu. The layout
                                        // change itself is left to LayoutManagerClick.
                                        mainScreenModel.topBarMenu = false
                                    }
                                },
                                onClick = {}
                            )

                            DropdownMenuItem(
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Default.RemoveCircle,
                                        contentDescription = stringResource(R.string.remove_ads)
                                    )
                                },
                                text = {
                                    Text(text = stringResource(id = R.string.remove_ads),)
                                }, onClick = onRemoveAds
                            )

                            // Default-mode export uses the DATABASE dialog type, while
                            // selection-mode export uses SKETCHABLE. In both cases the menu is
                            // closed first.
                            DropdownMenuItem(
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Default.Backup,
                                        contentDescription = stringResource(R.string.export)
                                    )
                                },
                                text = {
                                    Text(text = stringResource(R.string.export))
                                }, onClick = {
                                    mainScreenModel.topBarMenu = false
                                    mainScreenModel.exportDialogType = ExportDialogType.DATABASE
                                }
                            )

                            DropdownMenuItem(
                                text = {
                                    Text(text = stringResource(R.string.importi))
                                },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Default.UploadFile,
                                        contentDescription = stringResource(R.string.importi)
                                    )
                                },
                                onClick = {
                                    importLauncher.launch(
                                        arrayOf(
                                            "*/*", sketchable_type
                                        )
                                    )
                                    mainScreenModel.topBarMenu = false
                                }
                            )

                        }
                    }

                }
            }
        }
    )

    // The export options dialog is shown whenever a type has been chosen by either export menu
    // item. Cancelling clears the type, and confirming opens the folder picker before clearing it.
    if (mainScreenModel.exportDialogType != null) {
        ExportOptionsDialog(
            mainScreenModel,
            { mainScreenModel.exportDialogType = null },
            {
                // Passing null launches the tree picker with no starting folder. The chosen folder
                // arrives in exportLauncher's callback above.
                exportLauncher.launch(null)
                mainScreenModel.exportDialogType = null
            },
            textMeasurer,
            isSinglePdf = true,
            Color.Transparent
        )
    }

    // One dialog covers both stages of an import: it shows while the import runs and stays up once
    // a result exists. Dismissing it resets both fields, so it does not reappear until the next
    // import.
    if (mainScreenModel.isImporting || mainScreenModel.importResult != null) {
        MessageDialog(
            onDismissRequest = {
                mainScreenModel.apply {
                    isImporting = false
                    importResult = null
                }
            },
            title = stringResource(id = R.string.importi),
            message = {
                if (mainScreenModel.importResult == null) {
                    // While no result is set, a spinner and an "importing" message are shown.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        CircularProgressIndicator()
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = stringResource(id = R.string.importing_sketchable))
                    }
                } else {
                    // importResult.message is used as a string resource id, so each result maps to
                    // a localized message.
                    Text(
                        text = stringResource(
                            mainScreenModel.importResult!!.message
                        )
                    )
                }
            },
            onConfirm = {},
            positiveCaption = null
        )
    }

    // This works like the import dialog but reads the export fields. Dismissing it clears
    // isExporting and exportResult together.
    if (mainScreenModel.isExporting || mainScreenModel.exportResult != null) {
        MessageDialog(
            onDismissRequest = {
                mainScreenModel.apply {
                    isExporting = false
                    exportResult = null
                }
            },
            title = stringResource(id = R.string.export),
            message = {
                if (mainScreenModel.exportResult == null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        CircularProgressIndicator()
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = stringResource(id = R.string.exporting_sketchable))
                    }
                } else {
                    Text(
                        text = stringResource(id = mainScreenModel.exportResult!!.message)
                    )
                }
            },
            onConfirm = {
                mainScreenModel.exportResult?.let { result ->
                    if (result is SketchableExporter.ExportResult.Success) {
                        // Opening the file is offered only for a successful export that produced
                        // exactly one URI. With several files there is no single file to view, so
                        // confirming does nothing.
                        if (result.uriList.size == 1) {
                            val uri = result.uriList.first()
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            // Assigning flags replaces any existing ones with just the read grant,
                            // so the viewing app may read the exported URI.
                            intent.flags =
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                            context.startActivity(intent)
                        }
                    }
                }
            },
            positiveCaption = if (mainScreenModel.exportResult is SketchableExporter.ExportResult.Success && (mainScreenModel.exportResult as SketchableExporter.ExportResult.Success).uriList.size == 1) stringResource(
                id = R.string.view
            ) else null
        )
    }

    // The tag dialog is shown only while topBarTagDialog is set, which only the selection-mode tag
    // button does.
    if (mainScreenModel.topBarTagDialog) {

        // The chosen tags replace each selected sketch's tags entirely and are not merged. For
        // example, a sketch tagged t1 and t2 that is given just t3 ends up with only t3.
        val onDone: (List<Tag>) -> Unit = { newTags ->

            val modifiedSketches = mainScreenModel.selectedSketches.toList()
            val newTagsUIDs = newTags.map { it.uuid }

            database.updateTags(
                modifiedSketches,
                newTagsUIDs
            )
            mainScreenModel.let { main ->
                // Only the sketches that were modified get replaced
                val iterator = main.sketchables.listIterator()
                // Each matching entry is replaced with a copy carrying the new tag UIDs, rather
                // than changed in place. Other entries are left as they are.
                while (iterator.hasNext()) {
                    val sketchable = iterator.next()
                    // A sketch counts as modified when its uuid appears in the snapshot taken
                    // before the database call.
                    if (modifiedSketches.indexOfFirst { it.uuid == sketchable.uuid } > -1) {
                        iterator.set(sketchable.copy(tagUIDs = newTagsUIDs))
                    }
                }
                // The selection is cleared and the dialog closed only after the list is updated,
                // which leaves selection mode.
                main.selectedSketches.clear()
                main.topBarTagDialog = false
            }
        }
        // The dialog starts with the tags of the first selected sketch only. mapNotNull drops any
        // tag UID that has no entry in the model's tag map.
        TagSelectionDialog(
            onDone,
            mainScreenModel.tags,
            if (mainScreenModel.selectedSketches.size > 0) mainScreenModel.selectedSketches[0].tagUIDs.mapNotNull {
                mainScreenModel.tags[it]
            } else emptyList()
        )
    }

    // Deletion runs only after the user confirms. Dismissing the dialog just clears the local flag
    // and keeps the selection.
    if (confirmDelete) {
        // The delete call gets a copy of the selection made with toList, so clearing the selection
        // right afterward cannot change the list being deleted.
        MessageDialog(
            onDismissRequest = {
                confirmDelete = false
            },
            title = stringResource(id = R.string.delete),
            message = {
                Text(text = stringResource(id = R.string.message_confirm_delete))
            },
            onConfirm = {
                mainScreenModel.deleteSketchables(
                    sketchables = mainScreenModel.selectedSketches.toList()
                )
                mainScreenModel.selectedSketches.clear()
                confirmDelete = false
            }
        )
    }

}
