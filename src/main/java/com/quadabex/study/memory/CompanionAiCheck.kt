/*
 * Reports, on each call, whether the brain offers the companion capability at that moment.
 */
package com.quadabex.study.memory

import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.Capability

private class CompanionAiCheck(private val brain: Brain) : () -> Boolean {
    override fun invoke(): Boolean = brain.hasAi(Capability.COMPANION)
}
