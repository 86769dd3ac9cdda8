/*
 * Switch handler that copies the captured advanced options with streamPerfTest set to checked and
 * sends that copy to onChange.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.AdvancedOptions

internal class AdvancedSheetSeventhToggle(

    private val onChange: (AdvancedOptions) -> Unit,

    private val advanced: AdvancedOptions,

) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {

        onChange(

            advanced.copy(

                streamPerfTest = checked

            )

        )

    }

}
