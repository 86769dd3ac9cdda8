/*
 * Formats a byte as two lowercase hex digits, e.g. -1 gives "ff".
 */
package com.quadabex.study.ui.pages

private object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte) = "%02x".format(b)
}
