/*
 * Packages the provider screen's save request as a no-argument callback. It captures the shared
 * edit states, coroutine scope, context, navigation controller, key store and repo. On invoke it
 * hands all of them to P22ProviderEditScreenSave with force fixed to false. The testResult and
 * showSaveAnyway states are passed along too, but this class reads none of the values itself.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.quadabex.study.ai.AiClient
import com.quadabex.study.data.AdvancedOptions
import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo
import com.quadabex.study.util.KeyStore

import kotlinx.coroutines.CoroutineScope

/**
 * Unlike RunTestAction, it also carries nav, showSaveAnyway, keys and repo. These extra inputs go
 * to the save call.
 */
internal class SaveProviderAction(
    private val scope: CoroutineScope,
    private val busyDelegate: MutableState<Boolean>,
    private val baseUrlDelegate: MutableState<String>,
    private val configNameDelegate: MutableState<String>,
    private val apiKeyDelegate: MutableState<String>,
    private val storedKeyDelegate: MutableState<String>,
    private val modelIdDelegate: MutableState<String>,
    private val errDelegate: MutableState<String?>,
    private val testResultDelegate: MutableState<AiClient.Result?>,
    private val showSaveAnywayDelegate: MutableState<Boolean>,
    private val context: Context,
    private val nav: NavHostController,
    private val noticeDelegate: MutableState<String?>,
    private val newId: String,
    private val existingDelegate: MutableState<ProviderConfig?>,
    private val templateIdDelegate: MutableState<String>,
    private val protocolDelegate: MutableState<String>,
    private val visionModelIdDelegate: MutableState<String>,
    private val textModelIdDelegate: MutableState<String>,
    private val advancedDelegate: MutableState<AdvancedOptions>,
    private val keys: KeyStore,
    private val repo: Repo,
) : () -> Unit {
    /**
     * Each invocation starts a new call with the current contents of the shared states, because
     * only the state references were captured.
     */
    override fun invoke() {
        // force is the only argument set here rather than captured, and it is always false. This
        // action therefore never asks for a forced save.
        P22ProviderEditScreenSave(
            scope = scope,
            busyDelegate = busyDelegate,
            baseUrlDelegate = baseUrlDelegate,
            configNameDelegate = configNameDelegate,
            apiKeyDelegate = apiKeyDelegate,
            storedKeyDelegate = storedKeyDelegate,
            modelIdDelegate = modelIdDelegate,
            errDelegate = errDelegate,
            testResultDelegate = testResultDelegate,
            showSaveAnywayDelegate = showSaveAnywayDelegate,
            context = context,
            nav = nav,
            noticeDelegate = noticeDelegate,
            newId = newId,
            existingDelegate = existingDelegate,
            templateIdDelegate = templateIdDelegate,
            protocolDelegate = protocolDelegate,
            visionModelIdDelegate = visionModelIdDelegate,
            textModelIdDelegate = textModelIdDelegate,
            advancedDelegate = advancedDelegate,
            keys = keys,
            repo = repo,
            force = false,
        )
    }
}
