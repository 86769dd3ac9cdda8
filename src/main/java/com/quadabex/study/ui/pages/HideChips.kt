/*
 * Callable action that hides the chips by setting the shared visibility state to false; repeated
 * calls are harmless.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function0

/** 收起 chips。 */
internal class HideChips(
    private val chipsVisible: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() { chipsVisible.value = false }
}
