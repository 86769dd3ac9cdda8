/*
 * Click handler that passes the fixed key "thinking" to onOpenSub.
 */
package com.quadabex.study.ui.pages

internal class AdvancedGroupOpenThinking(

    private val onOpenSub: (String) -> Unit,

) : () -> Unit {

    override fun invoke() {

        onOpenSub("thinking")

    }

}
