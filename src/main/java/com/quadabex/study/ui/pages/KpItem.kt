/*
 * Draws one knowledge-point chip and flips its selection on click. Selection is tracked by name,
 * so points with the same name are selected and cleared together.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.quadabex.study.data.Kp
import com.quadabex.study.ui.components.Pill

/**
 * 知识点 chip：点击切换选中状态，选中时以 Pill 显示并在文字前加 ✓。
 */
@Composable
internal fun LazyItemScope.KpItem(index: Int, items: List<Kp>, selectedKps: MutableState<Set<String>>) {
    val k = items[index]
    val on = k.name in selectedKps.value
    // Both wrappers yield the bare Modifier, so clickable is the only modifier applied.
    val toggleModifier = run { Modifier }
    val modifier = run { toggleModifier }
    // The action is rebuilt when on or k changes, so a click never acts on an out-of-date flag;
    // for example, after selecting, the next click removes the name.
    val onClick = remember(on, k) { KpToggleAction(on, k, selectedKps) }
    val clickableModifier = modifier.clickable(onClick = onClick)

    // 选中时在 Pill 文字前加 ✓
    val pillLabel = if (on) "✓ ${k.name}" else k.name

    Box(clickableModifier) { Pill(pillLabel) }
}
