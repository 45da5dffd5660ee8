package com.galravo.sketchapp.ui.components.editor

// Accepts a boolean change and ignores it
internal object NoOpBooleanHandler : (Boolean) -> Unit {
    /**
     * Ignores the value, so a switch bound here never changes any state.
     */
    override fun invoke(value: Boolean) {
    }
}
