/*
 * Writes the engine vault's export, encrypted with the given passphrase, to a content URI and
 * reports success through message. The finally block wipes the passphrase whether or not the write
 * succeeds.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.quadabex.study.memory.MemoryEngine

internal class ExportMemory(
    private val engine: MemoryEngine,
    private val pass: CharArray,
    private val context: Context,
    private val uri: Uri,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        try {
            val bytes = engine.vault.encryptedExport(pass)
            // openOutputStream may return null, and error then throws IllegalStateException, so
            // the success message is set only after the bytes are written.
            context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                ?: error("无法写入文件")
            message.value = "已导出加密记忆"
        } finally {
            // Wipe the passphrase whether or not the export succeeded
            pass.fill('\u0000')
        }
    }
}
