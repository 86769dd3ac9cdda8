/*
 * Runs the export screen from start to finish. Two math questions are saved, and the export route
 * must then produce one record whose file is a non-empty PDF in filesDir/exports, with its byte
 * size stored. The test then taps open, share and delete, reads the started intents from the
 * application shadow, and waits until the record list is empty and the file is gone.
 * PdfDocumentStandIn is registered as a shadow.
 */
package com.quadabex.study.export

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadabex.study.AppRule
import com.quadabex.study.app
import com.quadabex.study.launchApp
import com.quadabex.study.tap
import com.quadabex.study.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PdfDocumentStandIn
import java.io.File

/** 导出错题卷：生成 PDF、记录、打开与分享（FileProvider）、删除记录连同文件。 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp", shadows = [PdfDocumentStandIn::class])
class ExportJobTest {
    @get:Rule val start = AppRule()
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun exportPdfOpenShareAndDelete() {
        listOf("求 y=x^2 的顶点", "解方程 2x+1=5").forEach {
            app.repo.saveQuestion(it, "s_math", listOf("函数"), emptyList(), listOf("计算错误"), "manual", null, "", "", "", emptyList(), false)
        }
        launchApp("export")
        rule.waitForText("将导出 2 道题")
        rule.tap("开始导出")
        rule.waitForText("导出完成", 20_000)
        val job = app.repo.exports(20).single()
        val pdf = File(job.path)
        assertEquals(File(app.filesDir, "exports"), pdf.parentFile)
        // The first four bytes must be the PDF header, so an empty or non-PDF file fails here.
        assertTrue(pdf.length() > 0 && pdf.readBytes().copyOfRange(0, 4).decodeToString() == "%PDF")
        assertEquals(pdf.length(), job.bytes)

        val started = shadowOf(app)
        rule.tap("打开")
        val view = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Opening must start a view intent with a content URI, not a raw file path.
        assertEquals("content", view.data!!.scheme)
        rule.tap("分享")
        val chooser = started.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Sharing wraps a send intent in a chooser, so the inner intent is read from EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)

        rule.tap("删除")
        // Deletion finishes asynchronously, so the test polls the record list before checking that
        // the file is gone.
        rule.waitUntil(10_000) { app.repo.exports(20).isEmpty() }
        assertFalse(pdf.exists())
    }
}
