package com.quadabex.study.ui.pages

import com.quadabex.study.app
import com.quadabex.study.ai.AiTaskSnapshot

/** 加载任务状态。 */
private suspend fun loadTasks(batchId: String): List<AiTaskSnapshot?> =
    CaptureSession.images.indices.map { app.aiTasks.load("ocr:$batchId:${it + 1}") }
