/*
 * Keeps the checked tags as a list of uuids held across recompositions, seeded from
 * initiallySelected, and lists the given tags oldest first, each with a checkbox. A tag added here
 * is written to the database and the view model at once, so it stays even if the dialog is then
 * cancelled. onConfirm passes the checked tags to onDone in the same order as the rows.
 */
package com.galravo.sketchapp.ui.components.commons

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.galravo.sketchapp.R
import com.galravo.sketchapp.data.Tag
import com.galravo.sketchapp.data.insertTag
import com.galravo.sketchapp.sketchable.components.dialogs.MessageDialog

/**
 * Lets the user check tags on and off and add new ones; Done hands the checked tags to onDone.
 * A new tag is stored at once and added to the main screen's tags, unchecked.
 */
@Composable
fun TagSelectionDialog(
    onDone: (List<Tag>) -> Unit,
    tags: Map<String, Tag>,
    initiallySelected: List<Tag>
) {
    // Supplies the tags map that new tags are added to and the flag that closes the dialog.
    val model = LocalMainScreenState.current
    // Used only to insert a newly added tag.
    val database = LocalDatabase.current
    // remember has no keys, so initiallySelected is read only on the first composition; later
    // changes to it are ignored while the dialog stays open.
    val checked = remember { mutableStateListOf<String>().apply { addAll(initiallySelected.map { it.uuid }) } }
    // Holds the text typed for a new tag, kept across recompositions.
    var newTitle by remember { mutableStateOf("") }
    // The tags are re-sorted on every recomposition, and the same order is used for the rows and
    // for the list given to onDone.
    val sortedTags = tags.values.sortedBy { it.createdDate }

    // Dismissal only clears model.topBarTagDialog; onDone is not called from it.
    MessageDialog(
        onDismissRequest = { model.topBarTagDialog = false },
        title = stringResource(R.string.mark_tags),
        message = {
            Column(verticalArrangement = Arrangement.Top) {
                // The list is capped at 300 dp and scrolls, so a long tag list still leaves room
                // for the add row below it.
                Column(modifier = Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState())) {
                    sortedTags.forEach { tag ->
                        val isChecked = tag.uuid in checked
                        // The whole row is the toggle, with role Checkbox, so accessibility
                        // services read the row and its title as one checkbox.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .toggleable(value = isChecked, role = Role.Checkbox) {
                                    // A uuid is added on check and removed on uncheck, so each
                                    // uuid appears in the list at most once.
                                    if (it) checked.add(tag.uuid) else checked.remove(tag.uuid)
                                },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onCheckedChange = null makes the checkbox display only, so clicks go
                            // to the row's toggleable instead.
                            Checkbox(checked = isChecked, onCheckedChange = null)
                            Text(text = tag.title, modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = newTitle,
                        onValueChange = { newTitle = it },
                        modifier = Modifier.weight(1f),
                        label = { Text(text = stringResource(R.string.new_tag)) },
                        singleLine = true
                    )
                    // The title is trimmed, and the button is enabled only for non-blank text, so
                    // a stored title is never empty. The field is then cleared, so a second tap
                    // can't add the same title again.
                    TextButton(
                        onClick = {
                            val tag = Tag(title = newTitle.trim())
                            database.insertTag(tag)
                            model.tags[tag.uuid] = tag
                            newTitle = ""
                        },
                        enabled = newTitle.isNotBlank()
                    ) {
                        Text(text = stringResource(R.string.add))
                    }
                }
            }
        },
        onConfirm = { onDone(sortedTags.filter { it.uuid in checked }) },
        positiveCaption = stringResource(R.string.done),
        negativeCaption = stringResource(R.string.cancel)
    )
}
