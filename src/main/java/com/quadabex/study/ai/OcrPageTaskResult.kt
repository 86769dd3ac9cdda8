package com.quadabex.study.ai

/**
 * OCR job 内的页级结果容器。
 */
data class OcrPageTaskResult(
    /** 页级 OCR 结果。 */
    val result: OcrPageResult? = null,
    /** 页级错误码。 */
    val errorCode: String? = null,
)
