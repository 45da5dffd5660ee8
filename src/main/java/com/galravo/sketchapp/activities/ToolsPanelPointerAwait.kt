/*
 * Supplies a pointer-await block that returns at once without reading any events.
 */
package com.galravo.sketchapp.activities

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

class ToolsPanelPointerAwait : suspend (AwaitPointerEventScope) -> Unit {
    override suspend fun invoke(scope: AwaitPointerEventScope) {}
}

/**
 * Returns a new instance on each call.
 */
fun toolsAwaitGestures(): suspend AwaitPointerEventScope.() -> Unit = ToolsPanelPointerAwait()
