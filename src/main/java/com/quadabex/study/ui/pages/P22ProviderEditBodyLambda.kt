/*
 * Draws the bottom action area of the provider edit screen: a row of two equal-width outlined
 * buttons (save and a second action), with a full-width cancel button below. The class holds the
 * screen's shared MutableState objects and hands them to P22ProviderEditSaveAction,
 * P22ProviderEditSecondAction and P22ProviderEditScreenCancel on click. Those actions therefore
 * read and write the same state the rest of the screen observes. Plain values such as canSave and
 * newId are captured at construction, so a changed canSave needs a new instance.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.quadabex.study.ai.AiClient
import com.quadabex.study.data.AdvancedOptions
import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.util.KeyStore
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState parameters are shared with the screen, so writes made by the actions show up in
 * its other composables.
 */
internal class P22ProviderEditBodyLambda(
    private val canSave: Boolean,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val baseUrl: MutableState<String>,
    private val configName: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val storedKey: MutableState<String>,
    private val modelId: MutableState<String>,
    private val err: MutableState<String?>,
    private val testResult: MutableState<AiClient.Result?>,
    private val showSaveAnyway: MutableState<Boolean>,
    private val context: Context,
    private val nav: NavHostController,
    private val notice: MutableState<String?>,
    private val newId: String,
    private val existing: MutableState<ProviderConfig?>,
    private val templateId: MutableState<String>,
    private val protocol: MutableState<String>,
    private val visionModelId: MutableState<String>,
    private val textModelId: MutableState<String>,
    private val advanced: MutableState<AdvancedOptions>,
    private val keys: KeyStore,
    private val repo: Repo,
    private val baseline: MutableState<String>,
    private val showCancelConfirm: MutableState<Boolean>
) {
    /**
     * As an operator, an instance is called like a composable function from the screen's layout.
     */
    @Composable
    operator fun invoke() {
        // navigationBarsPadding keeps the buttons clear of the system navigation bar when this
        // column sits at the bottom edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = Dimens.s4, vertical = Dimens.s2),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Both buttons use weight(1f), so they split the row width evenly after the s2 gap.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.s2),
                verticalAlignment = Alignment.Top
            ) {
                // This button's enabled state comes only from canSave. Its action is the only one
                // here that is handed keys, repo, nav and showSaveAnyway.
                OutlinedButton(
                    onClick = {
                        P22ProviderEditSaveAction(
                            scope,
                            busy,
                            baseUrl,
                            configName,
                            apiKey,
                            storedKey,
                            modelId,
                            err,
                            testResult,
                            showSaveAnyway,
                            context,
                            nav,
                            notice,
                            newId,
                            existing,
                            templateId,
                            protocol,
                            visionModelId,
                            textModelId,
                            advanced,
                            keys,
                            repo
                        )
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(Dimens.buttonHeight),
                    enabled = canSave,
                    shape = Shapes.button
                ) {
                    // Inside the button content, this is the content RowScope, passed on so the
                    // label can use row-scoped modifiers.
                    P22ProviderEditSaveLabel(busy, this)
                }
                // The second action receives err, context, notice and testResult in a different
                // order than the save action. Arguments are positional, so keep each call in its
                // callee's order.
                OutlinedButton(
                    onClick = {
                        P22ProviderEditSecondAction(
                            scope,
                            busy,
                            baseUrl,
                            configName,
                            apiKey,
                            storedKey,
                            modelId,
                            err,
                            context,
                            notice,
                            testResult,
                            newId,
                            existing,
                            templateId,
                            protocol,
                            visionModelId,
                            textModelId,
                            advanced
                        )
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(Dimens.buttonHeight),
                    enabled = !P22ProviderEditScreenBusy(busy),
                    shape = Shapes.button
                ) {
                    // The label gets busy so it can show progress while the action runs.
                    P22ProviderEditSecondLabel(busy, this)
                }
            }
            // This gap separates the action row from the cancel button.
            Spacer(Modifier.height(Dimens.s2))
            // Cancel has no enabled flag, so it stays clickable while busy. It receives the
            // editable fields, apiKey and baseline, but not storedKey, templateId or existing.
            Button(
                onClick = {
                    P22ProviderEditScreenCancel(
                        nav,
                        configName,
                        protocol,
                        baseUrl,
                        modelId,
                        visionModelId,
                        textModelId,
                        advanced,
                        apiKey,
                        baseline,
                        showCancelConfirm
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(Dimens.buttonHeight),
                shape = Shapes.button,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
            ) {
                P22ProviderEditCancelLabel(this)
            }
        }
    }
}
