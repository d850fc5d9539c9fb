package app.baseline.ui

import android.content.Context
import android.net.Uri

import app.baseline.util.readBytes

// Reads the bytes of the PDF the user picked.
private fun rulebookPdfBytes(context: Context, uri: Uri): ByteArray? = readBytes(context, uri)
