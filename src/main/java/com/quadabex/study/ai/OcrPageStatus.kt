/*
 * Lifecycle states of one page's recognition, held in OcrPageState.status.
 */
package com.quadabex.study.ai

enum class OcrPageStatus {
    WAITING,
    RUNNING,
    SUCCEEDED,
    FAILED,
    EXCLUDED,
}
