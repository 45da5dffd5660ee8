package com.galravo.sketchapp.ui.components.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galravo.sketchapp.R
import com.galravo.sketchapp.data.Tag
import com.galravo.sketchapp.ui.components.commons.LocalMainScreenState

/**
 * "All" and then every tag; picking one sets the main screen's selectedTag and calls onPicked.
 * Used in the filter menu and in the navigation drawer.
 */
@Composable
fun TagFilterList(onPicked: () -> Unit) {
    val model = LocalMainScreenState.current
    val item: @Composable (String, Tag?) -> Unit = { title, tag ->
        DropdownMenuItem(
            text = { Text(text = title) },
            leadingIcon = {
                if (model.selectedTag?.uuid == tag?.uuid) {
                    Icon(imageVector = Icons.Default.Check, contentDescription = null)
                }
            },
            onClick = {
                model.selectedTag = tag
                onPicked()
            }
        )
    }
    item(stringResource(R.string.all), null)
    model.tags.values.sortedBy { it.createdDate }.forEach { item(it.title, it) }
}
