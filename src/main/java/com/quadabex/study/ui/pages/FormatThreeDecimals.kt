/*
 * Formats a float with three decimals in the default locale, for example 0.5f as 0.500.
 */
package com.quadabex.study.ui.pages

internal object FormatThreeDecimals : (Float) -> CharSequence {
    override fun invoke(f: Float): CharSequence = String.format("%.3f", f)
}
