/*
 * A no-argument callback that sets the editor's background back to the color given at
 * construction.
 */
package com.galravo.sketchapp.ui.components.editor

import androidx.compose.ui.graphics.Color

internal class BackgroundResetAction(
    private val screenState: EditorViewModel,
    private val defaultBg: Color
) : () -> Unit {
    override fun invoke() {
        screenState.background = defaultBg
    }
}
