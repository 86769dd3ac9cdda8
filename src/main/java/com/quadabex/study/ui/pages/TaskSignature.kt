package com.quadabex.study.ui.pages

import com.quadabex.study.ai.AiTaskSnapshot

/** 生成单个任务的状态签名。 */
internal fun taskSignature(it: Pair<Int, AiTaskSnapshot?>): CharSequence =
    "${it.first}:${it.second?.id}:${it.second?.state}"
