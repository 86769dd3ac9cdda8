/*
 * Input change handler that stores at most the first 5000 characters, so longer pastes are cut
 * rather than rejected.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** 手动答案输入文本，限制最大长度后写回状态。 */
class ManualTextLimiter(private val manualText: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) { manualText.value = text.take(5000) }
}
