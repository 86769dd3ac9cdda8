/*
 * Boolean callback object: each call writes the new value into the shared autoExpand state first,
 * then hands the same value to saveBool with the given scope and settings.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.util.SettingsStore

import kotlinx.coroutines.CoroutineScope

/** 自动展开解答开关：更新状态并保存到设置。 */
class AutoExpandSetter(
    private val autoExpand: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val settings: SettingsStore
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        autoExpand.value = enabled
        // Changing this key string stores the value under a different settings entry.
        scope.saveBool(settings, "autoExpandAnswer", enabled)
    }
}
