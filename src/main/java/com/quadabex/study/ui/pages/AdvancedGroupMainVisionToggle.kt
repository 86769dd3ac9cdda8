package com.quadabex.study.ui.pages

import com.quadabex.study.data.AdvancedOptions

internal class AdvancedGroupMainVisionToggle(

    private val onMainVisionRequest: () -> Unit,

    private val onChange: (AdvancedOptions) -> Unit,

    private val advanced: AdvancedOptions,

) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {

        // Enabling goes through a request; disabling applies directly
        if (checked) {

            // No options change here; the enabled value is left to onMainVisionRequest.
            onMainVisionRequest()

        } else {

            // Only mainVision is cleared; other fields keep the captured advanced value.
            onChange(

                advanced.copy(

                    mainVision = false

                )

            )

        }

    }

}
