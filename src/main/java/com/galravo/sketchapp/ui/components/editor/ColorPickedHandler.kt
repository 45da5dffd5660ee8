/*
 * Callback that converts each picked HSV color and stores it as the editor background.
 */
package com.galravo.sketchapp.ui.components.editor

import com.godaddy.android.colorpicker.HsvColor

internal class ColorPickedHandler(
    private val screenState: EditorViewModel
) : (HsvColor) -> Unit {
    override fun invoke(c: HsvColor) {
        screenState.background = c.toColor()
    }
}
