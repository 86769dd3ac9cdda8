/*
 * Pop-up option block that also removes the target destination itself, because inclusive is set.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.PopUpToBuilder

internal object FinishSessionPopUp : (PopUpToBuilder) -> Unit {
    override fun invoke(target: PopUpToBuilder) {
        target.inclusive = true
    }
}
