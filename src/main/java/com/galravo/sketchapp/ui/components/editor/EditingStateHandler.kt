/*
 * Callback that writes each received boolean into the mutable editing flag passed in.
 */
package com.galravo.sketchapp.ui.components.editor

import androidx.compose.runtime.MutableState

internal class EditingStateHandler(
    private val isEditing: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        isEditing.value = value
    }
}
