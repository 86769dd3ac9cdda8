/*
 * Task callback whose invoke takes a snapshot and does nothing with it.
 */
package com.quadabex.study.ai

/** 默认：不做任何处理 */
internal object AiTaskNoOp : (AiTaskSnapshot) -> Unit {
    override fun invoke(task: AiTaskSnapshot) {
    }
}
