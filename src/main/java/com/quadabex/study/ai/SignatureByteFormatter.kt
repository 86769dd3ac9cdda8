/*
 * Turns bytes into lowercase hex, two digits each; -1 becomes ff.
 */
package com.quadabex.study.ai

internal fun ByteArray.toHex(): String =
    joinToString(separator = "") { byte -> "%02x".format(byte) }
