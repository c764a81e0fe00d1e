package com.syvofen.pos

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.OutputStream

/** The host's PDF writer, which Robolectric lacks: pages draw on bitmaps; the file gets a PDF header and trailer. */
@Implements(PdfDocument::class)
class HostPdfDocument {
    private var pages = 0

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java).apply { isAccessible = true }
            .newInstance(Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)), info)

    @Implementation
    fun finishPage(page: PdfDocument.Page) { pages++ }

    @Implementation
    fun writeTo(out: OutputStream) = out.write("%PDF-1.4\n% $pages page(s)\n%%EOF\n".toByteArray())

    @Implementation
    fun close() {}
}
