/*
 * Maps any input string to the literal "?" and ignores the input entirely.
 */
package com.quadabex.study.ui.pages

internal object MarksPlaceholder : (String) -> CharSequence { override fun invoke(s: String): CharSequence { return "?" } }
