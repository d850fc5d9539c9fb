/*
 * Shows PDF bytes as a scrolling column of page images, with one of four states: an error message,
 * a loading spinner, an empty-document notice, or the page list. PdfViewer opens a PdfDoc on the
 * IO dispatcher once per distinct byte array and closes it when it is replaced or leaves
 * composition. Each PdfPage sizes itself from the page's aspect ratio before any pixels exist,
 * then renders its bitmap at the pixel width it was laid out at.
 */
package app.baseline.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal const val MAX_RENDER_WIDTH = 1240

/**
 * Renders [bytes] (a PDF) as a vertical stack of pages.
 */
@Composable
fun PdfViewer(bytes: ByteArray, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Open the document off the main thread.
    var doc by remember(bytes) { mutableStateOf<PdfDoc?>(null) }
    // Keyed on bytes like doc, so new bytes clear an old error and the load is retried.
    var error by remember(bytes) { mutableStateOf<String?>(null) }
    // New bytes cancel this effect and start a fresh load.
    LaunchedEffect(bytes) {
        var opened: PdfDoc? = null
        try {
            doc = withContext(Dispatchers.IO) { PdfDoc.open(context, bytes).also { opened = it } }
        } catch (ce: CancellationException) {
            // Rethrown so a load cancelled by new bytes or by leaving the screen is not reported
            // as a broken PDF. A document opened just as the load was cancelled is closed here.
            opened?.close()
            throw ce
        } catch (t: Throwable) {
            // Any non-cancellation failure lands here; doc stays null and the message replaces the
            // spinner.
            error = "Couldn't open this PDF — it may be damaged or password-protected."
        }
    }
    val open = doc
    // Keyed on the opened document, so swapping to a new one or leaving composition closes the
    // previous one; the initial null key closes nothing.
    DisposableEffect(open) { onDispose { open?.close() } }

    val e = error
    // Error is checked first, so a failed load never reaches the spinner branch.
    if (e != null) {
        Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(e, color = MaterialTheme.colorScheme.error)
        }
        return
    }
    val d = open
    if (d == null) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    if (d.pageCount == 0) {
        Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text("This PDF has no pages.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }

    LazyColumn(
        modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The page index is the key, which stays stable because pageCount is fixed for a given
        // doc.
        items(d.pageCount, key = { it }) { index ->
            PdfPage(d, index)
        }
    }
}

/** One page: rendered off the main thread at its laid-out width, on a white background. */
@Composable
private fun PdfPage(doc: PdfDoc, index: Int) {
    var bitmap by remember(doc, index) { mutableStateOf<ImageBitmap?>(null) }
    val density = LocalDensity.current
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .aspectRatio(doc.aspectRatio(index))
            .background(Color.White),
    ) {
        // For example, maxWidth 360dp at density 3 gives 1080px, so the page renders at device
        // resolution.
        val widthPx = with(density) { maxWidth.roundToPx() }
        // A width change re-renders; the older bitmap stays visible until the new one is assigned.
        LaunchedEffect(doc, index, widthPx) {
            val bmp = try {
                withContext(Dispatchers.IO) { doc.renderPage(index, widthPx) }
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                // A failed render sets bitmap to null, leaving a blank white page rather than an
                // error.
                null
            }
            bitmap = bmp
        }
        bitmap?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                contentScale = ContentScale.FillWidth,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
