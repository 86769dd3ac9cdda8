/*
 * Stops one OCR task for each captured image, keyed by batch id and a 1-based image index.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.app

internal class StopOcrTasks(
	private val batchId: String,
) : () -> Unit {
	override fun invoke() {
		repeat(CaptureSession.images.size) { index ->
			app.aiTasks.stop("ocr:$batchId:${index + 1}")
		}
	}
}
