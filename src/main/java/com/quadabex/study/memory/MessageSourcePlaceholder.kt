/*
 * Maps any string to a single "?", so joining a list through it yields one bind placeholder per
 * element.
 */
package com.quadabex.study.memory


private object MessageSourcePlaceholder : Function1<String, CharSequence> {
    override fun invoke(x: String): CharSequence = "?"
}
