/*
 * A no-argument callback that clears the displayed model license text by setting its state to
 * null.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

// ── 设置 拆分：ModelLicenseReset — 清空当前显示的模型许可文本。
class P27ModelLicenseReset(private val modelLicense: MutableState<String?>) : () -> Unit {
    override operator fun invoke() {
        modelLicense.value = null
    }
}
