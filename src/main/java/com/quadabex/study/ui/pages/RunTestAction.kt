/*
 * Packages the provider edit screen's states, coroutine scope and context as a no-argument
 * callback that runs a test. On invoke it forwards every captured value unchanged to
 * P22ProviderEditScreenRunTest. The class has no logic or state beyond those references.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.AiClient
import com.quadabex.study.data.AdvancedOptions
import com.quadabex.study.data.ProviderConfig

import kotlinx.coroutines.CoroutineScope

/**
 * It keeps the shared MutableState objects themselves, not copies of their values. The callee
 * therefore gets the same states the screen edits, and sees their values at invoke time.
 */
internal class RunTestAction(
    private val scope: CoroutineScope,
    private val busyDelegate: MutableState<Boolean>,
    private val baseUrlDelegate: MutableState<String>,
    private val configNameDelegate: MutableState<String>,
    private val apiKeyDelegate: MutableState<String>,
    private val storedKeyDelegate: MutableState<String>,
    private val modelIdDelegate: MutableState<String>,
    private val errDelegate: MutableState<String?>,
    private val context: Context,
    private val noticeDelegate: MutableState<String?>,
    private val testResultDelegate: MutableState<AiClient.Result?>,
    private val newId: String,
    private val existingDelegate: MutableState<ProviderConfig?>,
    private val templateIdDelegate: MutableState<String>,
    private val protocolDelegate: MutableState<String>,
    private val visionModelIdDelegate: MutableState<String>,
    private val textModelIdDelegate: MutableState<String>,
    private val advancedDelegate: MutableState<AdvancedOptions>,
) : () -> Unit {
    override fun invoke() {
        // Named arguments keep the eighteen forwarded values from being swapped. newId is a plain
        // string fixed when the action is built.
        P22ProviderEditScreenRunTest(
            scope = scope,
            busyDelegate = busyDelegate,
            baseUrlDelegate = baseUrlDelegate,
            configNameDelegate = configNameDelegate,
            apiKeyDelegate = apiKeyDelegate,
            storedKeyDelegate = storedKeyDelegate,
            modelIdDelegate = modelIdDelegate,
            errDelegate = errDelegate,
            context = context,
            noticeDelegate = noticeDelegate,
            testResultDelegate = testResultDelegate,
            newId = newId,
            existingDelegate = existingDelegate,
            templateIdDelegate = templateIdDelegate,
            protocolDelegate = protocolDelegate,
            visionModelIdDelegate = visionModelIdDelegate,
            textModelIdDelegate = textModelIdDelegate,
            advancedDelegate = advancedDelegate,
        )
    }
}
