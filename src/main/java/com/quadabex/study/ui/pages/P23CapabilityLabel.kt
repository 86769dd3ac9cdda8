/*
 * Function object mapping a Capability to its label, usable as a joinToString transform.
 */
package com.quadabex.study.ui.pages

private object P23CapabilityLabel : (com.quadabex.study.ai.Capability) -> CharSequence {
    override fun invoke(it: com.quadabex.study.ai.Capability): CharSequence {
        return it.label
    }
}
