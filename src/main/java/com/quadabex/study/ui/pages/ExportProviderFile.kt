/*
 * Writes the repository's provider JSON as UTF-8 to a timestamped file in the app's private
 * exports folder and returns its absolute path.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import com.quadabex.study.data.Repo

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 导出供应商配置到 App 沙盒 exports/ 目录，返回文件绝对路径，失败时返回 null */
class ExportProviderFile(private val context: Context, private val repo: Repo) {
    /**
     * Any exception thrown in these steps is caught by runCatching and becomes a null result.
     */
    suspend operator fun invoke(): String? = runCatching {
        val dir = File(context.filesDir, "exports")
        if (!dir.exists()) dir.mkdirs()
        // The stamp has minute resolution, so two exports in the same minute get the same name and
        // the later writeText replaces the earlier file.
        val name = "quadabex-providers-${SimpleDateFormat("yyyyMMdd-HHmm", Locale.CHINA).format(Date())}.json"
        val f = File(dir, name)
        f.writeText(repo.exportProviderJson(), Charsets.UTF_8)
        f.absolutePath
    }.getOrNull()
}
