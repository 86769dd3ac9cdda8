/*
 * Bundles a finished backup's file with its sha, size and counts.
 */
package com.quadabex.study.ui.pages

import java.io.File

internal data class BackupResult(
    val file: File,
    val sha: String,
    val bytes: Long,
    val questionCount: Int,
    val imageFiles: Int,
)
