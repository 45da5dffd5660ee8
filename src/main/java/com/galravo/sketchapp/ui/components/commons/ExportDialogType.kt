package com.galravo.sketchapp.ui.components.commons

/**
 * Chooses whether ExportOptionsDialog builds PNGExport or PDFExport options on confirm.
 */
enum class ExportDialogType {
    PDF,
    PNG
}
