/*
 * Wraps the rectify page's auto-correct action as a no-argument function object. It captures the
 * page path, coroutine scope, Android context and the Compose state holders, then hands all of
 * them to autoCorrect on each call.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// P05 校正页「自动校正」回调：把捕获的页面状态原样转给 autoCorrect
internal class P05RectifyAutoCorrect(
    private val path: String,
    private val scope: CoroutineScope,
    private val srcPreview: MutableState<Bitmap?>,
    private val outputReady: MutableState<Boolean>,
    private val stage: MutableIntState,
    private val stageLabel: MutableState<String?>,
    private val quad: MutableState<FloatArray?>,
    private val quadFound: MutableState<Boolean>,
    private val context: Context,
    private val warpTick: MutableIntState
) : () -> Unit {
    /**
     * Each call passes the captured holder objects themselves, so any value autoCorrect writes
     * into them is seen by the page that owns them.
     */
    override fun invoke() = autoCorrect(
        path, scope, srcPreview, outputReady, stage, stageLabel, quad, quadFound, context, warpTick
    )
}
