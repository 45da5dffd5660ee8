/*
 * Shared holder that the export dialog reads and writes: dialog type, slider scale, built options.
 */
package com.galravo.sketchapp.ui.components.commons

import com.galravo.sketchapp.controller.importexport.SketchableExporter

interface ExportOptionsState {
    var exportDialogType: ExportDialogType?
    var exportScale: Float
    var exportOptions: SketchableExporter.ExportOptions?
}
