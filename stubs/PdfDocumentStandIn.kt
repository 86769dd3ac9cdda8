/*
 * Stand-in for the platform's native PDF writer behind android.graphics.pdf.PdfDocument (Skia's PDF
 * backend), which Robolectric does not carry: there its constructor leaves no native document and
 * every call fails with "document is closed!". A Robolectric shadow with the calls the app makes:
 * startPage hands out a page whose canvas draws into a bitmap of the page's size, finishPage keeps
 * the page, and writeTo writes a plain PDF 1.4 file with one page of that size per finished page
 * (the page content itself is not rendered into the file). Tests and the start host apply it with
 * @Config(shadows = [PdfDocumentStandIn::class]).
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.OutputStream

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private val pages = mutableListOf<PdfDocument.PageInfo>()

    @Implementation
    protected fun __constructor__() {}

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))
        val make = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        return make.apply { isAccessible = true }.newInstance(canvas, info)
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) { pages += page.info }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pages.toList()

    @Implementation
    protected fun writeTo(out: OutputStream) {
        val buf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String) { offsets += buf.size(); buf.write("${offsets.size} 0 obj\n$body\nendobj\n".toByteArray()) }
        buf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${it + 3} 0 R" }}] >>")
        pages.forEach { obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${it.pageWidth} ${it.pageHeight}] >>") }
        val xref = buf.size()
        buf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { buf.write("%010d 00000 n \n".format(it).toByteArray()) }
        buf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(buf.toByteArray())
    }

    @Implementation
    protected fun close() {}
}
