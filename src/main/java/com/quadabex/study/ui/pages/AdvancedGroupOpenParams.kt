/*
 * Click handler that passes the fixed key "params" to onOpenSub.
 */
package com.quadabex.study.ui.pages

internal class AdvancedGroupOpenParams(

    private val onOpenSub: (String) -> Unit,

) : () -> Unit {

    override fun invoke() {

        onOpenSub("params")

    }

}
