/*
 * Shows a dialog where the user picks an export scale with a slider; its action lambda turns that
 * scale into export options on the shared ExportOptionsState and then calls onLaunch. The dialog
 * type already held in the state decides which options are built.
 */
package com.galravo.sketchapp.ui.components.commons

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import com.galravo.sketchapp.R
import com.galravo.sketchapp.controller.importexport.SketchableExporter
import com.galravo.sketchapp.sketchable.components.dialogs.MessageDialog

import java.util.Locale

/**
 * textMeasurer and backgroundColor only pass through into the built options, and isSinglePdf is
 * used only for PDF.
 */
@Composable
fun ExportOptionsDialog(
    state: ExportOptionsState,
    onDismissRequest: () -> Unit,
    onLaunch: () -> Unit,
    textMeasurer: TextMeasurer = rememberTextMeasurer(),
    isSinglePdf: Boolean = false,
    backgroundColor: Color = Color.Transparent
) {
    MessageDialog(
        onDismissRequest,
        stringResource(R.string.scale),
        {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Round the scale to two decimals for display
                    Text("Scale " + String.format(Locale.ROOT, "%.2f", state.exportScale).toDouble())
                    Spacer(Modifier.width(8.dp))
                    // Each drag value from 0.1 to 8.0 is written straight into state.exportScale,
                    // and the thumb position is read back from there.
                    Slider(
                        value = state.exportScale,
                        onValueChange = { state.exportScale = it },
                        valueRange = 0.1f..8.0f
                    )
                }
            }

        },
        {
            // For SKETCHABLE, DATABASE or a null type neither branch runs, so exportOptions keeps
            // its previous value while onLaunch is still called.
            if (state.exportDialogType == ExportDialogType.PNG) {
                state.exportOptions = SketchableExporter.ExportOptions.PNGExport(
                    state.exportScale,
                    textMeasurer,
                    backgroundColor
                )
            } else if (state.exportDialogType == ExportDialogType.PDF) {
                state.exportOptions = SketchableExporter.ExportOptions.PDFExport(
                    state.exportScale,
                    textMeasurer,
                    isSinglePdf,
                    backgroundColor
                )
            }
            // Runs after the assignment, so the launch callback can read the newly built options
            // from the state.
            onLaunch()
        },
        stringResource(R.string.export)
    )
}
