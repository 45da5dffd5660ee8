/*
 * Callback that hides the layers panel by clearing the tools state flag.
 */
package com.galravo.sketchapp.activities

class HideLayersPanel(private val activity: EditorActivity) : () -> Unit {
    override fun invoke() {
        activity.model.toolsState.isLayersVisible = false
    }
}
