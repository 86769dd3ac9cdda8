package com.quadabex.study.ui.pages

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {
	override fun invoke(builder: PopUpToBuilder) {
		// Inclusive also removes the popUpTo destination itself from the back stack.
		builder.inclusive = true
	}
}
