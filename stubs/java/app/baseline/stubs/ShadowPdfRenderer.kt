// Stands in for android.graphics.pdf.PdfRenderer, which Robolectric cannot run: the page count and page
// sizes are read with PDFBox from the descriptor's bytes, and pages render blank.
package app.baseline.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import java.io.FileInputStream

import org.apache.pdfbox.Loader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    private var sizes = listOf<Pair<Int, Int>>()

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // The stream is left open: closing it would close the caller's descriptor.
        sizes = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes()).use { doc ->
            doc.pages.map { p ->
                val w = p.cropBox.width.toInt()
                val h = p.cropBox.height.toInt()
                if (p.rotation % 180 == 0) w to h else h to w
            }
        }
    }

    @Implementation
    fun getPageCount(): Int = sizes.size

    /**
     * Opens a page while another is open and throws IndexOutOfBoundsException for a bad index;
     * PdfRenderer throws IllegalStateException and IllegalArgumentException.
     */
    @Implementation
    fun openPage(index: Int): PdfRenderer.Page =
        ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        ).also { Shadow.extract<ShadowPdfPage>(it).size = sizes[index] }

    /**
     * Does nothing, where PdfRenderer's close() closes the descriptor and makes later calls throw.
     */
    @Implementation
    fun close() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    var size = 0 to 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {}

    @Implementation
    fun getWidth(): Int = size.first

    @Implementation
    fun getHeight(): Int = size.second

    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {}

    @Implementation
    fun close() {}
}
