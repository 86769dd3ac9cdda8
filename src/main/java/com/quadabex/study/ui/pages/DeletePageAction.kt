/*
 * Removes the current page's stored layer directory and session entry, syncs the page count, then
 * leaves the screen if no pages remain.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavHostController

import com.quadabex.study.util.Img

/** 删除当前页面及其图层目录；删空后清空会话并返回。 */
internal class DeletePageAction(
  private val path: String,
  private val nav: NavHostController,
  private val index: MutableIntState,
  private val pages: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    CaptureSession.layers[path]?.let { Img.deleteVariantDir(it.dir) }
    CaptureSession.removeAt(index.intValue)
    pages.intValue = CaptureSession.images.size
    if (CaptureSession.images.isEmpty()) {
      CaptureSession.clear()
      nav.popBackStack()
    } else {
      // Example: deleting the last of three pages at index 2 leaves two pages, so the index drops
      // to 1.
      index.intValue = index.intValue.coerceAtMost(CaptureSession.images.size - 1)
    }
  }
}
