/*
 * Discards every page in CaptureSession by deleting each page's stored layer directory, then
 * clears the session and pops back.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavHostController

import com.quadabex.study.util.Img

/** 放弃整个会话：删它所有页面各自的图层目录，清空会话，再退回上一页。 */
private class DiscardAllAction(
  private val nav: NavHostController,
) : () -> Unit {
  override fun invoke() {
    // Pages without a layers entry are skipped.
    CaptureSession.images.forEach {
      CaptureSession.layers[it]?.let { stored -> Img.deleteVariantDir(stored.dir) }
    }
    CaptureSession.clear()
    nav.popBackStack()
  }
}
