package com.galravo.sketchapp.ui.components.editor

import android.app.Activity
import android.net.Uri
import android.view.DragEvent
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

/**
 * Accepts drags that carry images anywhere on the activity's window and hands each dropped uri
 * to onImage.
 */
@Composable
fun ReceiveDragAndDropForImages(activity: Activity, onImage: (Uri) -> Unit) {
    val currentOnImage by rememberUpdatedState(onImage)
    DisposableEffect(activity) {
        val view = activity.window.decorView
        view.setOnDragListener(View.OnDragListener { _, event ->
            when (event.action) {
                DragEvent.ACTION_DRAG_STARTED -> event.clipDescription?.hasMimeType("image/*") == true
                DragEvent.ACTION_DROP -> {
                    // The permission grant lets the content resolver read the other app's uris.
                    activity.requestDragAndDropPermissions(event)
                    val clip = event.clipData
                    if (clip != null) {
                        for (i in 0 until clip.itemCount) {
                            clip.getItemAt(i).uri?.let { currentOnImage(it) }
                        }
                    }
                    clip != null
                }
                else -> true
            }
        })
        onDispose { view.setOnDragListener(null) }
    }
}
