/*
 * Passes the dismiss callback and content straight to the Compose Dialog, with its default
 * properties.
 */
package com.galravo.sketchapp.sketchable.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog

@Composable
fun DialogBox(onDismissRequest: () -> Unit, content: @Composable () -> Unit) {
    Dialog(onDismissRequest = onDismissRequest, content = content)
}
