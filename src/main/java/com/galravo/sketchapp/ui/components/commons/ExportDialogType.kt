package com.galravo.sketchapp.ui.components.commons

/**
 * Chooses whether ExportOptionsDialog builds PNGExport or PDFExport options on confirm.
 * SKETCHABLE (the selected sketches) and DATABASE (every sketch) are the main screen's exports.
 */
enum class ExportDialogType {
    PDF,
    PNG,
    SKETCHABLE,
    DATABASE
}
