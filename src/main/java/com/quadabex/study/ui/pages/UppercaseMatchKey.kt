/*
 * Turns a regex match into its matched text in upper case, so "ab" becomes "AB".
 */
package com.quadabex.study.ui.pages

import java.util.Locale
import kotlin.text.MatchResult

private object UppercaseMatchKey : Function1<MatchResult, String> {
    override fun invoke(it: MatchResult): String {
        val value = it.value
        // Locale.ROOT keeps the result the same whatever the device locale is.
        val s = value.uppercase(Locale.ROOT)
        return s
    }
}
