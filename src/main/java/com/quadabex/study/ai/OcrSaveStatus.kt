package com.quadabex.study.ai

/**
 * SAVED is terminal; PENDING, FAILED and DUPLICATE (a similar question exists, awaiting the user) are retryable; SAVED and SKIPPED count as complete.
 */
enum class OcrSaveStatus { PENDING, SAVING, SAVED, FAILED, SKIPPED, DUPLICATE }
