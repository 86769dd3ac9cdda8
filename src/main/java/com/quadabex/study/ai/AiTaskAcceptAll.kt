/*
 * Task filter whose invoke admits every snapshot by returning true.
 */
package com.quadabex.study.ai

/** 默认：任何任务都准入 */
internal object AiTaskAcceptAll : (AiTaskSnapshot) -> Boolean {
    override fun invoke(task: AiTaskSnapshot): Boolean {
        return true
    }
}
