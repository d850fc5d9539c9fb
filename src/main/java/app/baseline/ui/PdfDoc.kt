package app.baseline.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File
import java.util.Arrays

/**
 * A rule-document PDF rendered page-by-page on demand through PdfRenderer.
 * Render/close are mutually exclusive (synchronized).
 */
class PdfDoc(
    private val file: File,
    private val pfd: ParcelFileDescriptor,
    private val renderer: PdfRenderer,
    private val pageSizes: List<Pair<Int, Int>>,
) {
    private val lock = Any()
    private var closed = false

    val pageCount: Int get() = pageSizes.size

    /** The page's width/height ratio, for sizing a list item before its bitmap exists. */
    fun aspectRatio(index: Int): Float {
        val (w, h) = pageSizes[index]
        // A zero or negative dimension falls back to a square ratio instead of dividing by zero.
        return if (w > 0 && h > 0) w.toFloat() / h else 1f
    }

    /** Render page [index] at [widthPx] wide (clamped to keep memory bounded). Null if closed. */
    fun renderPage(index: Int, widthPx: Int): ImageBitmap? = synchronized(lock) {
        if (closed || index >= pageSizes.size) return null
        val (pw, ph) = pageSizes[index]
        // Width is capped at 1240 px to bound the bitmap's memory.
        val w = widthPx.coerceIn(1, MAX_RENDER_WIDTH)
        // Height keeps the page's aspect ratio, truncated and at least 1. For example, a 612x792
        // page at w=1240 gives 792/612*1240 = 1604.7, so h=1604.
        val h = if (pw > 0) (ph.toFloat() / pw * w).toInt().coerceAtLeast(1) else w
        // PdfRenderer allows only one open page at a time, so holding the lock also serializes
        // page opens.
        val page = renderer.openPage(index)
        try {
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).drawColor(Color.WHITE) // PDF has no alpha; paint ink on white, not black
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            bitmap.asImageBitmap()
        } finally {
            page.close()
        }
    }

    /** Release the renderer + temp file. Idempotent. */
    fun close() = synchronized(lock) {
        if (closed) return@synchronized
        closed = true
        // Each release is guarded so one failure doesn't skip the rest.
        runCatching { renderer.close() }
        runCatching { pfd.close() }
        runCatching { file.delete() }
    }

    companion object {
        /** Open [bytes] for streaming render. Throws if they aren't a valid PDF. */
        fun open(context: Context, bytes: ByteArray): PdfDoc {
            val dir = File(context.cacheDir, "rules").apply { mkdirs() }
            val file = File(dir, "view-${bytes.size}-${Arrays.hashCode(bytes)}.pdf")
            file.writeBytes(bytes)
            val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            var renderer: PdfRenderer? = null
            try {
                renderer = PdfRenderer(pfd) // throws SecurityException/IOException on a non-PDF payload
                // Sizes are read once here, so aspectRatio needs no lock and still works after close.
                val sizes = List(renderer.pageCount) {
                    // Page metadata without keeping the page open (open/close is only needed to render).
                    renderer.openPage(it).let { p -> (p.width to p.height).also { p.close() } }
                }
                return PdfDoc(file, pfd, renderer, sizes)
            } catch (e: Throwable) {
                // Release the renderer, descriptor and temp file before rethrowing, so a bad payload
                // leaks nothing.
                runCatching { renderer?.close() }; runCatching { pfd.close() }; runCatching { file.delete() }
                throw e
            }
        }
    }
}
