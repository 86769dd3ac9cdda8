package com.quadabex.study.ui.pages

/** StepUi：一个步骤的序号、标题、内容与公式 */
internal data class StepUi(
    val index: Int,
    val title: String,
    val content: String,
    val formula: String,
)
