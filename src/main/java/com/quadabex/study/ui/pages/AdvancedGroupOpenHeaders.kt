/*
 * Click handler that passes the fixed key "headers" to onOpenSub.
 */
package com.quadabex.study.ui.pages

internal class AdvancedGroupOpenHeaders(

    private val onOpenSub: (String) -> Unit,

) : () -> Unit {

    override fun invoke() {

        onOpenSub("headers")

    }

}
