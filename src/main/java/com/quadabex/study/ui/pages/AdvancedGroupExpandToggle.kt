/*
 * Click handler that reports the opposite of the captured expanded value to onExpandedChange.
 */
package com.quadabex.study.ui.pages

internal class AdvancedGroupExpandToggle(

    private val onExpandedChange: (Boolean) -> Unit,

    private val expanded: Boolean,

) : () -> Unit {

    override fun invoke() {

        onExpandedChange(!expanded)

    }

}
