package com.quadabex.study.ui.pages

import com.quadabex.study.data.AdvancedOptions

internal class AdvancedGroupCompatTopSystemToggle(

    private val onChange: (AdvancedOptions) -> Unit,

    private val advanced: AdvancedOptions,

) : (Boolean) -> Unit {

    /**
     * Sets compatTopSystem without looking at compatMode; the caller decides when this applies.
     */
    override fun invoke(checked: Boolean) {

        onChange(

            advanced.copy(

                compatTopSystem = checked

            )

        )

    }

}
