/*
 * Pure helpers for reordering capture image paths; they return new lists or indices and never
 * change their input.
 */
package com.quadabex.study.ui.pages

internal fun captureImageSnapshot(images: List<String>): List<String> = images.toList()

internal fun moveCaptureImage(images: List<String>, fromIndex: Int, toIndex: Int): List<String> {
    if (fromIndex !in images.indices || toIndex !in images.indices || fromIndex == toIndex) return images
    // For example, moving index 0 to 2 in [a, b, c] removes a to give [b, c], then inserts it at 2
    // to give [b, c, a].
    return images.toMutableList().apply { add(toIndex, removeAt(fromIndex)) }
}

internal fun applyCaptureImageOrder(current: List<String>, requested: List<String>): List<String>? {
    if (current.size != requested.size) return null
    // Comparing per-path counts accepts only a permutation of current, duplicates included.
    if (current.groupingBy { it }.eachCount() != requested.groupingBy { it }.eachCount()) return null
    return requested.toList()
}

internal fun selectedCaptureImageIndex(
    current: List<String>,
    requested: List<String>,
    currentIndex: Int,
): Int {
    val path = current.getOrNull(currentIndex) ?: return 0
    return requested.indexOf(path).takeIf { it >= 0 } ?: 0
}

internal fun canReorderCaptureImages(imageCount: Int, hasOcrData: Boolean): Boolean =
    imageCount > 1 && !hasOcrData
