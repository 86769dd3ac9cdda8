/*
 * Pairs a restore Uri with its creation time, its question count and an image flag.
 */
package com.quadabex.study.ui.pages

import android.net.Uri

internal data class RestoreInfo(
    val uri: Uri,
    val createdAt: Long,
    val questionCount: Int,
    val withImages: Boolean
)
