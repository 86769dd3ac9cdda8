package com.quadabex.study.ui.pages

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.quadabex.study.data.AnswerRow
import com.quadabex.study.data.Question
import com.quadabex.study.ui.components.questionSummary
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 用 `android.graphics.pdf.PdfDocument` 直接按字号/作答区/答案解析参数生成错题卷 PDF。 */
private fun renderPdf(
    file: File,
    questions: List<Question>,
    answers: Map<String, AnswerRow>,
    opts: PdfOptions,
): Long {
    // fontIdx 0 is small and 2 is large. Any other value gives 11pt, so lines are 11×1.6 = 17.6pt
    // apart.
    val fontSize = when (opts.fontIdx) { 0 -> 9.5f; 2 -> 13f; else -> 11f }
    val lineH = fontSize * 1.6f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x60, 0x60, 0x60); textSize = 9f; strokeWidth = 0.6f }
    val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 15f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = fontSize }
    val mutedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x37, 0x47, 0x4F); textSize = fontSize * 0.92f }

    // A4 in PDF points (595×842). The body runs from y=64 to 788 and is 503 wide.
    val top = 64f; val bottom = 842f - 54f; val left = 46f
    val maxWidth = 595f - left * 2

    val doc = PdfDocument()
    var pageNo = 0
    var page: PdfDocument.Page? = null
    var canvas: Canvas? = null
    var y = top

    fun startPage() {
        // PdfDocument allows only one open page, so the previous one is finished first.
        page?.let { doc.finishPage(it) }
        pageNo++
        val info = PdfDocument.PageInfo.Builder(595, 842, pageNo).create()
        page = doc.startPage(info)
        canvas = page!!.canvas; y = top
        if (opts.headerFooter) {
            val c = canvas!!
            c.drawText("无悔 · 错题卷", left, 34f, paint)
            val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            c.drawText(dateStr, 595f - left - paint.measureText(dateStr), 34f, paint)
            c.drawLine(left, 42f, 595f - left, 42f, paint)
            val footerY = 842f - 24f
            c.drawText("仅供个人学习使用", left, footerY, paint)
            val pn = "第 $pageNo 页"
            c.drawText(pn, 595f - left - paint.measureText(pn), footerY, paint)
        }
    }
    fun ensureSpace(h: Float) { if (y + h > bottom) startPage() }
    fun drawLine(text: String, p: Paint, extra: Float = 0f) {
        val h = lineH + extra
        // drawText takes a baseline, so y moves down by the line height before drawing.
        ensureSpace(h); y += h; canvas?.drawText(text, left, y, p)
    }

    startPage()
    ensureSpace(30f); y += 24f
    canvas?.drawText("错题练习卷（共 ${questions.size} 题）", left, y, titlePaint)
    y += 10f

    questions.forEachIndexed { idx, q ->
        val stem = (q.stem.takeIf { it.isNotBlank() } ?: q.stemPlain)
        val summary = questionSummary(stem).ifBlank { "（图片题，请查看原题图片）" }
        val stemLines = wrapText("${idx + 1}. $summary", bodyPaint, maxWidth)
        val optLines = parseOptionLines(q.optionsJson)
        val ans = answers[q.id]

        val ansText = if (opts.includeAnswer) "答案：${ans?.finalAnswer?.takeIf { it.isNotBlank() } ?: "暂无答案"}" else ""
        val analysisLines: List<String> = if (opts.includeAnalysis) {
            val steps = parseStepLines(ans?.stepsJson)
            if (steps.isEmpty()) listOf("解析：暂无解析")
            else listOf("解析：") + steps.mapIndexed { i, s -> "  ${i + 1}) $s" }
        } else emptyList()

        val blankLines = opts.blankLines
        val gapH = blankLines * 26f
        // This estimate must match what is drawn below. The answer line's 2f is the same extra
        // passed to drawLine.
        val blockH = stemLines.size * lineH + optLines.size * lineH + (if (ansText.isNotBlank()) 2f + lineH else 0f) + analysisLines.size * lineH + gapH + 10f
        // Start a new page before a question only if it won't fit and the page already has
        // content. A block taller than a whole page then splits across pages through drawLine, and
        // no empty page is added.
        if (y + blockH > bottom && y > top + 40) startPage()

        stemLines.forEach { drawLine(it, bodyPaint) }
        optLines.forEach { drawLine(it, bodyPaint) }
        if (ansText.isNotBlank()) drawLine(ansText, mutedPaint, 2f)
        analysisLines.forEach { drawLine(it, mutedPaint) }
        // 预留手写作答区
        for (i in 0 until blankLines.coerceIn(0, 20)) { ensureSpace(26f); y += 26f }
        y += 8f
    }

    // The last page must be finished before writeTo.
    page?.let { doc.finishPage(it) }
    FileOutputStream(file).use { doc.writeTo(it) }
    doc.close()
    // Size of the written file in bytes.
    return file.length()
}

/** 通过 FileProvider 用系统 PDF 阅读器打开。 */
private fun openPdf(ctx: Context, path: String) {
    val f = File(path)
    if (!f.exists()) throw IllegalArgumentException("文件已删除")
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/pdf")
        // NEW_TASK lets ctx be a non-Activity context. The read grant lets the viewer open the
        // content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    ctx.startActivity(intent)
}

private fun sharePdf(ctx: Context, path: String) {
    val f = File(path)
    if (!f.exists()) throw IllegalArgumentException("文件已删除")
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    ctx.startActivity(Intent.createChooser(intent, "分享错题卷").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
