/*
 * Click handler that passes the fixed key "delay" to onOpenSub.
 */
package com.quadabex.study.ui.pages

internal class AdvancedGroupOpenDelay(

    private val onOpenSub: (String) -> Unit,

) : () -> Unit {

    override fun invoke() {

        onOpenSub("delay")

    }

}
