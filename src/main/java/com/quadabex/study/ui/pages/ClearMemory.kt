/*
 * Wraps the engine's clear call as a no-argument action that mutate can run.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.memory.MemoryEngine

internal class ClearMemory(private val engine: MemoryEngine) : () -> Unit {
    override fun invoke() {
        engine.clear()
    }
}
