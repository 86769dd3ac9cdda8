/*
 * Builds a PDF from a question list and returns its absolute path and byte count, turning any
 * thrown exception into a failed Result.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import java.io.File

// Renders the questions into a PDF under filesDir/exports and records the export
internal suspend fun exportPdf(
    qs: List<Question>, ctx: Context, pdfOptions: PdfOptions, repo: Repo, optsJson: String
): Result<Pair<String, Long>> = try {
    // Only the last lookup for a repeated question id is kept in the map.
    val answers = qs.associate { q -> q.id to repo.preferredAnswer(q.id) }
    val dir = File(ctx.filesDir, "exports").apply { if (!exists()) mkdirs() }
    val file = File(dir, "quadabex_${System.currentTimeMillis()}.pdf")
    val bytes = renderPdf(file, qs, answers, pdfOptions)
    // The export is recorded only after rendering returns, so a failed render leaves no record.
    repo.recordExport(file.absolutePath, bytes, "{}", optsJson)
    Result.success(file.absolutePath to bytes)
} catch (e: Exception) {
    Result.failure(e)
}
