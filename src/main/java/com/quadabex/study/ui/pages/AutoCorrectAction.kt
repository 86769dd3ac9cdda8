/*
 * Wraps autoCorrect as a no-argument callback so a UI element can trigger it without passing
 * arguments. It holds the image path, coroutine scope, context and every Compose state that
 * autoCorrect receives.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AutoCorrectAction(
    private val path: String,
    private val scope: CoroutineScope,
    private val srcPreview: MutableState<Bitmap?>,
    private val outputReady: MutableState<Boolean>,
    private val stage: MutableIntState,
    private val stageLabel: MutableState<String?>,
    private val quad: MutableState<FloatArray?>,
    private val quadFound: MutableState<Boolean>,
    private val context: Context,
    private val warpTick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Arguments pass through unchanged, in declaration order. All the work and every state
        // update happens inside autoCorrect.
        autoCorrect(
            path,
            scope,
            srcPreview,
            outputReady,
            stage,
            stageLabel,
            quad,
            quadFound,
            context,
            warpTick,
        )
    }
}
