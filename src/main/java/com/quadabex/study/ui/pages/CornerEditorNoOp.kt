package com.quadabex.study.ui.pages

// Default callback for CornerEditor that ignores the value.
internal object CornerEditorNoOp : (Boolean) -> Unit {
    /**
     * As an object, one shared instance serves every caller.
     */
    override fun invoke(value: Boolean) = Unit
}
