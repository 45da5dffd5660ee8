package com.galravo.sketchapp.ui.components.main

import com.galravo.sketchapp.ui.components.commons.ExportDialogType

typealias ExportType = ExportDialogType
