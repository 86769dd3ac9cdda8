package com.quadabex.study.ui.pages

/** 点击时把当前隐藏状态取反后回传。 */
internal fun hideToggleAction(
    onHide: (Boolean) -> Unit,
    hidden: Boolean
): () -> Unit = {
    onHide(!hidden)
}
