package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function0

internal class ConfirmClearCacheAction(private val confirmClearCache: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        // Only raises the confirmation flag. Nothing is cleared here.
        confirmClearCache.value = true 
    }
}
