/*
 * Works out MIME types and extensions for files and URIs. A File tries its path extension before
 * sniffing its leading bytes, while a Uri sniffs first and then asks the content resolver or the
 * path extension. Anything left unresolved becomes "application/octet-stream" or "".
 */
package com.galravo.sketchapp.utils

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.net.toFile
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection

@Throws(IOException::class)
fun File.getMimeType(): String {
    val stream = this.inputStream()
    // The stream is read only when the path's extension is unknown or maps to the generic binary
    // type.
    val mime = getMimeTypeFromUrl(this.absolutePath) ?: getMimeTypeFromStream(stream)
    stream.close()
    return mime ?: "application/octet-stream"
}

@Throws(IOException::class)
fun Uri.getExtension(context: Context): String {
    val stream = context.contentResolver.openInputStream(this)
    // Only file URIs give an extension directly, and a failed conversion falls back to the
    // MIME-derived extension.
    val fileExtension = if (this.scheme == "file") {
        try {
            this.toFile().extension
        } catch (e: Exception) {
            null
        }
    } else {
        null
    }
    val extension = fileExtension
        ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(this.getMimeType(context))
    stream?.close()
    return extension ?: ""
}

fun Uri.getMimeType(context: Context): String {
    val stream = context.contentResolver.openInputStream(this)
    // The resolver's declared type is used only for content URIs; other schemes go through their
    // file path.
    val mime = stream?.let { getMimeTypeFromStream(it) } ?: if (this.scheme == "content") {
        context.contentResolver.getType(this)
    } else {
        getMimeTypeFromUrl(this.toFile().absolutePath)
    }
    stream?.close()
    return mime ?: "application/octet-stream"
}

/**
 * Buffering supplies the mark/reset support this sniffing needs, and an unrecognised header
 * returns null.
 */
@Throws(IOException::class)
private fun getMimeTypeFromStream(inputStream: InputStream): String? =
    URLConnection.guessContentTypeFromStream(inputStream.buffered())

// Returns null when the extension is unknown or only maps to the generic binary type
private fun getMimeTypeFromUrl(url: String): String? {
    val type =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url))
    return if (type.isNullOrEmpty() || type == "application/octet-stream") null else type
}
