/*
 * Renders a receipt view, including any part scrolled out of sight, into one bitmap and puts it on
 * a single PDF page. The PDF is saved in the app cache and offered through the system share
 * chooser with a FileProvider URI. The view's layout and scroll position are changed for the
 * capture and restored right after drawing. Any exception is caught and shown as a toast.
 */
package com.syvofen.pos

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

object ReceiptShareHelper {

    /**
     * Depth-first search that returns the first ScrollView found, counting the view itself, or
     * null when there is none.
     */
    private fun findScrollView(v: View): ScrollView? {
        if (v is ScrollView) return v
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                val res = findScrollView(v.getChildAt(i))
                if (res != null) return res
            }
        }
        return null
    }

    /**
     * Menyimpan struk sebagai PDF lalu membagikannya.
     */
    fun shareReceipt(context: Context, recyclerView: View, invoiceId: String? = null) {
        try {
            // A view not yet laid out has width 0, so the screen width is used instead.
            val width = if (recyclerView.width > 0) recyclerView.width else context.resources.displayMetrics.widthPixels
            
            val sv = findScrollView(recyclerView)
            val savedY = sv?.scrollY ?: 0
            // Scrolling to the top makes the content draw from its first line; the old offset is
            // restored after the capture.
            sv?.scrollTo(0, 0)

            val widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            
            val childView = sv?.getChildAt(0)?.apply { measure(widthSpec, heightSpec) }
            // This is the full scroll content height, measured with no height limit, plus the
            // outer view's vertical padding; it is 0 when no ScrollView exists.
            val totalHeight = if (childView != null) childView.measuredHeight + recyclerView.paddingTop + recyclerView.paddingBottom else 0
            
            recyclerView.measure(widthSpec, heightSpec)
            // The largest of the three heights wins, so content measuring 2400 px inside a view
            // 1200 px tall gives a 2400 px page.
            val finalHeight = Math.max(recyclerView.measuredHeight, Math.max(totalHeight, recyclerView.height))

            if (width > 0 && finalHeight > 0) {
                val origLeft = recyclerView.left
                val origTop = recyclerView.top
                val origRight = recyclerView.right
                val origBottom = recyclerView.bottom

                // Laying the view out at full height lets children past the visible area be drawn.
                recyclerView.layout(0, 0, width, finalHeight)

                val bitmap = Bitmap.createBitmap(width, finalHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.WHITE)
                recyclerView.draw(canvas)
                
                recyclerView.layout(origLeft, origTop, origRight, origBottom)
                sv?.scrollTo(0, savedY)
                recyclerView.requestLayout()

                // --- KONVERSI BITMAP KE PDF ---
                val pdfDocument = PdfDocument()
                val pageInfo = PdfDocument.PageInfo.Builder(width, finalHeight, 1).create()
                val page = pdfDocument.startPage(pageInfo)
                page.canvas.drawBitmap(bitmap, 0f, 0f, null)
                pdfDocument.finishPage(page)

                // Simpan PDF ke Cache Directory
                val cachePath = File(context.cacheDir, "images")
                cachePath.mkdirs()
                
                // Ganti karakter selain huruf, angka, _ dan - dengan _
                val safeInvoiceId = invoiceId?.replace(Regex("[^a-zA-Z0-9_-]"), "_")
                val fileName = if (safeInvoiceId.isNullOrBlank()) {
                    "Struk_${System.currentTimeMillis()}.pdf"
                } else {
                    "Struk_$safeInvoiceId.pdf"
                }
                // The same invoice id always maps to the same file, which is overwritten on each
                // share.
                val pdfFile = File(cachePath, fileName)
                val out = FileOutputStream(pdfFile)
                pdfDocument.writeTo(out)
                out.close()
                pdfDocument.close()
                bitmap.recycle()

                // The authority must match a FileProvider that can reach the cache images folder;
                // otherwise getUriForFile throws and the catch shows the error toast.
                val contentUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", pdfFile)
                
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "application/pdf"
                    putExtra(Intent.EXTRA_STREAM, contentUri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                
                context.startActivity(Intent.createChooser(shareIntent, "Bagikan Struk (PDF)"))
            } else {
                Toast.makeText(context, "Gagal memproses struk: Ukuran tidak valid", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Gagal membagikan struk PDF: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
    }
}
