/*
 * Pop-up option that removes the target destination itself as well.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {
	override fun invoke(builder: PopUpToBuilder) {
		builder.inclusive = true
	}
}
