package com.quadabex.study.ai

/** 单页识别状态。 */
data class OcrPageState(
    val pageIndex: Int,
    val status: OcrPageStatus,
    val result: OcrPageResult? = null,
    val errorCode: String? = null,
)
