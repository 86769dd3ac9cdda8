/*
 * Resets the rectify quad to the whole image using the same steps as a corner change. It drops the
 * preview, clears the ready flag, writes the quad to page and session state, and bumps warpTick.
 * Unlike a drag, it clears adjusted.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.util.Img

// P05 校正页「恢复整张」回调：四角重置为整张图并触发重新透视校正
internal class P05RectifyResetQuad(
    private val path: String,
    private val outputReady: MutableState<Boolean>,
    private val quad: MutableState<FloatArray?>,
    private val adjusted: MutableState<Boolean>,
    private val warpTick: MutableIntState
) : () -> Unit {
    override fun invoke() {
        CaptureSession.clearPreview(path)
        outputReady.value = false
        // The same whole-image array goes to both page state and the session edit below.
        val whole = Img.wholeQuad()
        quad.value = whole
        adjusted.value = false // 归零后整张四角 = 未调整
        CaptureSession.editOf(path).apply { this.quad = whole; quadAuto = false; dirty = true }
        warpTick.intValue = warpTick.intValue + 1
    }
}
