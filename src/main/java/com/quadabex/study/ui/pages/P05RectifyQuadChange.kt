/*
 * Handles a finished corner drag. It drops the cached preview and clears the ready flag, stores
 * the new quad in page state and in the session's edit record, then bumps a counter to request a
 * new warp.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// P05 校正页四角拖动后的 onQuadChange 回调：写入新四角并触发重新透视校正
internal class P05RectifyQuadChange(
    private val path: String,
    private val outputReady: MutableState<Boolean>,
    private val quad: MutableState<FloatArray?>,
    private val adjusted: MutableState<Boolean>,
    private val warpTick: MutableIntState
) : (FloatArray) -> Unit {
    override fun invoke(nq: FloatArray) {
        CaptureSession.clearPreview(path)
        outputReady.value = false
        quad.value = nq
        adjusted.value = true // 角点拖动导致的就是用户已调整
        // The session record gets the same array as page state, flagged as non-automatic and
        // dirty.
        CaptureSession.editOf(path).apply {
            this.quad = nq; quadAuto = false; dirty = true
        }
        // The counter changes on every call, e.g. 3 becomes 4, so readers of warpTick see a change
        // even if nq equals the previous quad.
        warpTick.intValue = warpTick.intValue + 1
    }
}
