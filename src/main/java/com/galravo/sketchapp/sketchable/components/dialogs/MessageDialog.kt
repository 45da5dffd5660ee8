/*
 * A thin AlertDialog wrapper whose default captions are read from string resources during
 * composition.
 */
package com.galravo.sketchapp.sketchable.components.dialogs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galravo.sketchapp.R

/**
 * A null positiveCaption hides the confirm button; the dismiss button always shows, captioned
 * Close when negativeCaption is null.
 */
@Composable
fun MessageDialog(
    onDismissRequest: () -> Unit,
    title: String,
    message: @Composable () -> Unit,
    onConfirm: () -> Unit,
    positiveCaption: String? = stringResource(R.string.ok),
    negativeCaption: String? = stringResource(R.string.close)
) {
    // onDismissRequest serves both a tap outside or back gesture and the dismiss button, so the
    // caller sees both the same way.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(text = title) },
        text = message,
        confirmButton = {
            if (positiveCaption != null) {
                // Confirm calls only onConfirm; hiding the dialog is left to the caller.
                TextButton(onClick = onConfirm) { Text(text = positiveCaption) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) {
                Text(text = negativeCaption ?: stringResource(R.string.close))
            }
        }
    )
}
