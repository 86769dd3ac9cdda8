/*
 * Picks the hint under the parallelism input.
 */
package com.quadabex.study.ui.pages

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 保存提示文本：优先显示保存错误，否则显示校验/默认提示。 */
@Composable
private fun SaveHintText(valid: Boolean, saveError: MutableState<Boolean>) {
    // A save failure outranks the invalid-input hint, which outranks the plain default hint; a
    // failed save therefore hides invalid-input feedback until the next edit.
    Text(
        if (saveError.value) "保存失败，请重试"
        else if (!valid) "请输入 1–64 的整数"
        else "默认 20",
    )
}
