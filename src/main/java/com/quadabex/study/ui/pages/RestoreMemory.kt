/*
 * Reads a backup from a content URI into memory in 8192-byte chunks, with a size cap. It then has
 * the engine's vault decrypt and import the bytes with the passphrase and reports success through
 * message. The passphrase is wiped in the finally block whether reading or import succeeds.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.quadabex.study.memory.MemoryEngine

import java.io.ByteArrayOutputStream

internal class RestoreMemory(
    private val context: Context,
    private val uri: Uri,
    private val engine: MemoryEngine,
    private val pass: CharArray,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        try {
            val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    // read returns -1 at end of stream. The cap is checked before each write: with
                    // 24,995,000 bytes held, a full 8192-byte read would reach 25,003,192 bytes,
                    // and require throws IllegalArgumentException.
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Refuse backups larger than 25,000,000 bytes
                    require(output.size() + read <= 25000000) { "备份文件过大" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: error("无法读取文件")
            // Import runs only after use has read the whole stream and closed it; a null stream
            // throws IllegalStateException before this point.
            engine.vault.encryptedImport(pass, bytes)
            message.value = "记忆已恢复"
        } finally {
            // Wipe the passphrase whether or not the restore succeeded
            pass.fill('\u0000')
        }
    }
}
