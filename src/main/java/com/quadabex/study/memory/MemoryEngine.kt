package com.quadabex.study.memory

/**
 * Cuts before the char that would pass maxBytes, so "a中" with 3 keeps "a".
 */
internal fun String.takeUtf8(maxBytes: Int): String {
    var bytes = 0
    forEachIndexed { index, char ->
        bytes += char.toString().toByteArray(Charsets.UTF_8).size
        if (bytes > maxBytes) return substring(0, index)
    }
    return this
}
