/*
 * Handles the compat switch: each call copies the captured advanced options with compatMode set to
 * checked, adjusts compatTopSystem, and hands the result to onChange.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.AdvancedOptions

internal class AdvancedGroupCompatToggle(

    private val onChange: (AdvancedOptions) -> Unit,

    private val advanced: AdvancedOptions,

) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {

        // Turning the compat style off also clears the top-system option
        onChange(

            advanced.copy(

                compatMode = checked,

                compatTopSystem = if (checked) advanced.compatTopSystem else false

            )

        )

    }

}
