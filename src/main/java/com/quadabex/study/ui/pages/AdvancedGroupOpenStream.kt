/*
 * Click handler that passes the fixed key "stream" to onOpenSub.
 */
package com.quadabex.study.ui.pages

internal class AdvancedGroupOpenStream(

    private val onOpenSub: (String) -> Unit,

) : () -> Unit {

    override fun invoke() {

        onOpenSub("stream")

    }

}
