/*
 * Copies each switch change into the shared header and footer flag.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class HeaderFooterToggle(
    private val headerFooter: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { headerFooter.value = value }
}
