/*
 * Switch handler that copies the captured advanced options with streamDashFix set to checked and
 * sends that copy to onChange.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.AdvancedOptions

internal class AdvancedSheetSixthToggle(

    private val onChange: (AdvancedOptions) -> Unit,

    private val advanced: AdvancedOptions,

) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {

        onChange(

            advanced.copy(

                streamDashFix = checked

            )

        )

    }

}
