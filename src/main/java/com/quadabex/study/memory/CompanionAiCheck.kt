package com.quadabex.study.memory

import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.Capability
import kotlin.jvm.internal.Lambda

/**
 * Asks the Brain for the COMPANION capability again on every call, without caching.
 */
private class CompanionAiCheck(private val brain: Brain) : Lambda<Boolean>(0), () -> Boolean {
    override fun invoke(): Boolean = brain.hasAi(Capability.COMPANION)
}
