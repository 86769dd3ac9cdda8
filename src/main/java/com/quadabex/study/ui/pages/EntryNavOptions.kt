/*
 * Supplies navigation options that pop the back stack up to the entry?ids={ids} route, as a
 * builder lambda and as a function object.
 */
package com.quadabex.study.ui.pages

import androidx.navigation.NavOptionsBuilder

// 保存后导航时把录题页连同自身一起弹出返回栈。
internal val entryNavOptions: NavOptionsBuilder.() -> Unit = {
    popUpTo("entry?ids={ids}") { inclusive = true }
}

internal object EntryNavOptions : (NavOptionsBuilder) -> Unit {
	override fun invoke(builder: NavOptionsBuilder) {
		builder.popUpTo("entry?ids={ids}", PopUpToInclusive)
	}
}
