package com.quadabex.study.ai

/**
 * SAVED is terminal; PENDING and FAILED are retryable; SAVED and SKIPPED count as complete.
 */
enum class OcrSaveStatus { PENDING, SAVING, SAVED, FAILED, SKIPPED }
