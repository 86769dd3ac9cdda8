/*
 * Close icon whose accessibility description names the photo by its 1-based position, so idx 0 is
 * read as photo 1.
 */
package com.quadabex.study.ui.pages

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun DeleteIconContent(idx: Int) {
    Icon(Icons.Filled.Close, contentDescription = "删除第 ${idx + 1} 张照片")
}
