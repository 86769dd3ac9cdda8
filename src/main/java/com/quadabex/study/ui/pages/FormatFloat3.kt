/*
 * Formats a float to three decimals in the default locale, e.g. 1.23456 becomes "1.235".
 */
package com.quadabex.study.ui.pages

private val FormatFloat3: (Float) -> CharSequence = { "%.3f".format(it) }
