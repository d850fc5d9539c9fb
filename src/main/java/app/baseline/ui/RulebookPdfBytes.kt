package app.baseline.ui

import android.content.Context
import android.net.Uri

import app.baseline.util.queryDisplayName
import app.baseline.util.readBytes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the bytes of the PDF the user picked.
private fun rulebookPdfBytes(context: Context, uri: Uri): ByteArray? = readBytes(context, uri)

/** A picked file's display name and bytes (empty when the resolver gives no stream). */
internal class UriInfo(val name: String, val bytes: ByteArray)

/** Reads the picked rulebook's name and bytes off the main thread. */
internal suspend fun uriInfo(context: Context, uri: Uri): UriInfo = withContext(Dispatchers.IO) {
    UriInfo(queryDisplayName(context, uri, "rules.pdf"), rulebookPdfBytes(context, uri) ?: ByteArray(0))
}
