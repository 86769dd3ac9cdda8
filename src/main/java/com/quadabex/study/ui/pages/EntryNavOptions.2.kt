package com.quadabex.study.ui.pages

import androidx.navigation.NavOptionsBuilder

internal object EntryNavOptions : (NavOptionsBuilder) -> Unit {
	override fun invoke(builder: NavOptionsBuilder) {
		// Pops back through the entry route, removing that entry as well.
		builder.popUpTo("entry?ids={ids}", PopUpToInclusive)
	}
}
