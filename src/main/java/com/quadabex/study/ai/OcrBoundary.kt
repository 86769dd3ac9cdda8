/*
 * Marks whether an OCR question continues onto an adjacent page; parse ignores case and
 * surrounding spaces, and maps null or unknown values to NONE.
 */
package com.quadabex.study.ai

enum class OcrBoundary {
    NONE,
    CONTINUES_PREVIOUS,
    CONTINUES_NEXT,
    UNCERTAIN;

    companion object {
        fun parse(value: String?): OcrBoundary = when (value?.trim()?.lowercase()) {
            "continues_previous" -> CONTINUES_PREVIOUS
            "continues_next" -> CONTINUES_NEXT
            "uncertain" -> UNCERTAIN
            else -> NONE
        }
    }
}
