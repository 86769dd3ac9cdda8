/*
 * Three Compose screens for AI provider settings live here: a provider list with import, export
 * and per-card actions (P21), a provider editor (P22), and a capability-to-model binding page
 * (P23). Each screen keeps its UI state in remembered MutableState holders. Every change starts a
 * coroutine on Dispatchers.Main, does Repo or network work inside withContext(Dispatchers.IO),
 * shows a toast, then increments a shared `tick` counter. A LaunchedEffect keyed on that counter
 * reloads the data. The editor builds a ProviderConfig from its fields through editedConfig. It
 * tests the config before saving unless forced, and compares a providerSignature against a loaded
 * baseline to decide whether leaving needs confirmation.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.navigation.NavHostController
import com.quadabex.study.QuadabexApp
import com.quadabex.study.ai.AiClient
import com.quadabex.study.ai.Capability
import com.quadabex.study.ai.ModelInfo
import com.quadabex.study.ai.ProviderTemplate
import com.quadabex.study.ai.ProviderTemplates
import com.quadabex.study.data.AdvancedOptions
import com.quadabex.study.data.ModelBinding
import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo
import com.quadabex.study.nav.R
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.ErrorCatalog
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.SecondaryButton
import com.quadabex.study.ui.components.SectionTitle
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.util.KeyStore
import com.quadabex.study.util.uuid
import kotlin.enums.EnumEntries
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ===== P21 AI 供应商列表 =====

/** P21：已接入的供应商（横排卡片选择、选中项详情与操作）、模板添加、配置导入导出。 */
@Composable
fun P21ProvidersScreen(nav: NavHostController) {
    val repo = rememberRepo()
    val ctx = LocalContext.current
    // Wrapped in remember so one KeyStore serves the whole time this screen stays composed,
    // instead of a new one on each recomposition.
    val keys = remember { KeyStore(ctx) }
    val scope = rememberCoroutineScope()
    val providers = remember { mutableStateOf(listOf<ProviderConfig>()) }
    // boundCount, monthTokens and unknownUsage are written only by refreshProviderStats and feed
    // the summary card.
    val boundCount = remember { mutableIntStateOf(0) }
    val monthTokens = remember { mutableIntStateOf(0) }
    val unknownUsage = remember { mutableIntStateOf(0) }
    // Reload counter: each action on this screen increments it once its work finishes, which
    // restarts the LaunchedEffect below and re-reads providers and stats.
    val tick = remember { mutableIntStateOf(0) }
    // Maps a config id to the message from that config's last card test; it lives only in memory
    // and is lost when the screen leaves composition.
    val results = remember { mutableStateOf(mapOf<String, String>()) }
    // Id of the config whose card test is running, or null when none is; only one id is held at a
    // time.
    val testingId = remember { mutableStateOf<String?>(null) }
    // A null or stale id is resolved at the `selected` fallback chain below, so deleting the
    // selected config needs no extra cleanup here.
    val selectedId = remember { mutableStateOf<String?>(null) }
    // menuTarget, renameTarget and deleteTarget each drive one AlertDialog below; a non-null value
    // shows that dialog for that config.
    val menuTarget = remember { mutableStateOf<ProviderConfig?>(null) }
    val renameTarget = remember { mutableStateOf<ProviderConfig?>(null) }
    val renameText = remember { mutableStateOf("") }
    val deleteTarget = remember { mutableStateOf<ProviderConfig?>(null) }
    val backupPath = remember { mutableStateOf<String?>(null) }
    // Keyed on tick.intValue, so the first composition and every increment run
    // refreshProviderStats on the IO dispatcher.
    LaunchedEffect(tick.intValue) {
        withContext(Dispatchers.IO) { refreshProviderStats(repo, providers, boundCount, monthTokens, unknownUsage) }
    }
    // The GetContent launcher passes a null uri when the picker is cancelled, and that case does
    // nothing at all.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.Main) {
            val result = withContext(Dispatchers.IO) {
                // Reads the whole file as UTF-8 text; a null stream throws from `!!`, and
                // runCatching turns that and any read error into a failure, while a successful
                // read hands its text to importProviderJsonResult.
                runCatching { ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) } }
                    .fold({ importProviderJsonResult(repo, it) }, { Result.failure(it) })
            }
            // On success the pair is (added, skipped); the skipped suffix appears only when
            // skipped > 0, so (3, 0) shows "已导入 3 个配置" and (3, 2) adds "，跳过 2 个". Read and import
            // failures both show the same message.
            result.fold(
                { (added, skipped) -> toastMsg(ctx, "已导入 $added 个配置" + if (skipped > 0) "，跳过 $skipped 个" else "") },
                { toastMsg(ctx, "导入失败：文件无法读取") },
            )
            // Incremented after success and after failure alike, so the list always reloads after
            // an import attempt.
            tick.intValue++
        }
    }
    val primary = providers.value.firstOrNull { it.isPrimary }
    // Resolution order: the explicitly selected id if it is still in the list, else the primary
    // config, else the first config, else null when the list is empty.
    val selected = providers.value.firstOrNull { it.id == selectedId.value } ?: primary ?: providers.value.firstOrNull()
    PageScaffold("AI 供应商", onBack = { nav.popBackStack() }) {
        CardBox { ProviderSummaryCard(primary, boundCount.intValue, providers, monthTokens, unknownUsage, nav).invoke(this) }
        // The row's items come from ProvidersRowContent, which receives selectedId and menuTarget
        // so a card can change the selection or open the menu.
        LazyRow(Modifier.fillMaxWidth(), content = ProvidersRowContent(providers, selected, nav, selectedId, menuTarget))
        // The detail card shows only when the fallback chain found a config, so an empty list
        // shows just the summary, templates and buttons.
        if (selected != null) {
            CardBox {
                // The status color is a fixed ARGB color only when lastTestResult is exactly "ok";
                // any other value, including null, uses the theme outline color.
                with(ProviderCardContent(selected, if (selected.lastTestResult == "ok") Color(0xFF2E7D32) else MaterialTheme.colorScheme.outline,
                    results, scope, testingId, keys, repo, tick, nav, ctx, menuTarget)) { invoke() }
            }
        }
        SectionTitle("从模板添加")
        // One clickable card per template; NavigateToProviderTemplateEdit gets the
        // NavHostController and the template.
        ProviderTemplates.all.forEach { t ->
            CardBox(Modifier.clickable(onClick = NavigateToProviderTemplateEdit(nav, t))) { ProviderTemplateCardContent(t)(this) }
        }
        Row {
            // BackupConfigsAction receives backupPath, which backupConfigs fills with the exported
            // file's path.
            SecondaryButton("导出配置", onClick = BackupConfigsAction(ctx, scope, providers, repo, backupPath))
            Spacer(Modifier.width(Dimens.s2))
            // The JSON MIME filter is passed to GetContent, so the system picker offers files of
            // that type.
            SecondaryButton("导入配置", onClick = { importer.launch("application/json") })
        }
    }
    // The menu dialog is shown only while menuTarget holds a config; its dismiss request and its
    // close button both go through ClearMenuTarget.
    menuTarget.value?.let { p ->
        AlertDialog(
            onDismissRequest = ClearMenuTarget(menuTarget),
            title = { Text(p.displayName) },
            text = {
                Column {
                    // "设为主" is offered only for a config that is not already primary.
                    if (!p.isPrimary) TextButton(ProviderSetPrimaryClick(p, menuTarget, scope, ctx, repo, tick)) { Text("设为主") }
                    // The duplicate handler gets selectedId so the new copy can become the
                    // selected card.
                    TextButton(ProviderDuplicateClick(p, menuTarget, scope, ctx, repo, selectedId, tick)) { Text("复制") }
                    // The rename handler receives renameText and renameTarget, the state that
                    // drives the rename dialog below.
                    TextButton(MenuRenameClick(p, menuTarget, renameText, renameTarget)) { Text("重命名") }
                    TextButton(ProviderDeleteClick(p, menuTarget, deleteTarget)) { Text("删除", color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = { TextButton(ClearMenuTarget(menuTarget)) { Text("关闭") } },
        )
    }
    // Text edits go straight into renameText; nothing is written to the repo until the save
    // button's ProviderRenameConfirmClick runs.
    renameTarget.value?.let { p ->
        AlertDialog(
            onDismissRequest = ClearRenameTarget(renameTarget),
            title = { Text("重命名") },
            text = { OutlinedTextField(renameText.value, { renameText.value = it }, singleLine = true) },
            confirmButton = { TextButton(ProviderRenameConfirmClick(p, renameTarget, renameText, scope, ctx, repo, tick)) { Text("保存") } },
            dismissButton = { TextButton(ClearRenameTarget(renameTarget)) { Text("取消") } },
        )
    }
    // The confirm button clears deleteTarget before launching the deletion, so the dialog closes
    // at once while deleteProviderAndReset runs with keys, selectedId and tick.
    deleteTarget.value?.let { p ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("删除「${p.displayName}」？") },
            text = { Text("Key 与能力绑定会一起删除。") },
            confirmButton = {
                TextButton({ deleteTarget.value = null; scope.launch(Dispatchers.Main) { deleteProviderAndReset(ctx, p, repo, keys, selectedId, tick) } }) {
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton({ deleteTarget.value = null }) { Text("取消") } },
        )
    }
}

/** 横排卡片末尾的“新增”卡。 */
@Composable
internal fun ProvidersFooterItem(nav: NavHostController) {
    // The trailing "add" card navigates to the provider editor route with no arguments; a long
    // press does nothing.
    ConfigCard(title = "＋ 新增", summary = "手动填写", selected = false, onClick = { nav.navigate(R.providerEdit()) }, onLongPress = {})
}

/**
 * Any protocol string other than the three listed, including "openai" and unknown values, gets the
 * OpenAI-compatible label.
 */
internal fun protocolLabel(protocol: String): String = when (protocol) {
    "anthropic" -> "Anthropic"
    "gemini" -> "Gemini"
    "ollama" -> "本地 Ollama"
    else -> "OpenAI 兼容"
}

/** 供应商名：模板名，无模板时用配置名。 */
internal fun providerVendor(p: ProviderConfig): String =
    ProviderTemplates.byId(p.templateId)?.takeIf { it.id != "custom" }?.name ?: p.displayName

/**
 * The model part falls back from modelId to defaultModel to a placeholder: with protocol "gemini",
 * modelId "" and defaultModel "m1" the result is "Gemini · m1".
 */
internal fun providerSummary(p: ProviderConfig): String =
    protocolLabel(p.protocol) + " · " + p.modelId.ifBlank { p.defaultModel.ifBlank { "未选模型" } }

/** 导出供应商配置（不含 Key）到 exports/，文件路径记入 [backupPath]。 */
internal fun backupConfigs(
    context: Context, scope: CoroutineScope, providers: MutableState<List<ProviderConfig>>, repo: Repo,
    backupPath: MutableState<String?>,
) {
    // Checks the in-memory list loaded for this screen; with nothing loaded it only toasts and
    // launches no coroutine.
    if (providers.value.isEmpty()) { toastMsg(context, "还没有可导出的配置"); return }
    scope.launch(Dispatchers.Main) {
        // ExportProviderFile runs on IO and yields the written path or null.
        val path = withContext(Dispatchers.IO) { ExportProviderFile(context, repo)() }
        // The result is stored even when null, so a failed export replaces any path from an
        // earlier export.
        backupPath.value = path
        toastMsg(context, if (path != null) "已导出（不含 Key）：$path" else "导出失败")
    }
}

internal fun setPrimary(scope: CoroutineScope, context: Context, repo: Repo, tick: MutableIntState, p: ProviderConfig) {
    scope.launch(Dispatchers.Main) {
        // setPrimaryProvider runs on IO before the toast, so the message appears only after the
        // repo call returns.
        withContext(Dispatchers.IO) { setPrimaryProvider(repo, p) }
        toastMsg(context, "已设为主供应商")
        // The reload picks up the new primary flag, which also changes the default selection when
        // selectedId is null.
        tick.intValue++
    }
}

internal fun duplicate(scope: CoroutineScope, context: Context, repo: Repo, selectedId: MutableState<String?>, tick: MutableIntState, p: ProviderConfig) {
    scope.launch(Dispatchers.Main) {
        // The id is generated before the IO work so the same value can be passed to
        // duplicateProvider and then stored as selectedId.
        val id = uuid()
        // The copy is named after the source plus the " 副本" suffix.
        withContext(Dispatchers.IO) { duplicateProvider(repo, id, p, p.displayName + " 副本") }
        // After the tick reload the selection chain resolves this id to the new copy, so its card
        // becomes the detail card.
        selectedId.value = id
        toastMsg(context, "已复制，请为副本填写 Key")
        tick.intValue++
    }
}

internal fun rename(scope: CoroutineScope, context: Context, repo: Repo, tick: MutableIntState, p: ProviderConfig, name: String) {
    // The name is trimmed first; a blank or whitespace-only name returns silently, with no toast
    // and no repo write.
    val target = name.trim()
    if (target.isEmpty()) return
    scope.launch(Dispatchers.Main) {
        withContext(Dispatchers.IO) { renameProvider(repo, p, target) }
        toastMsg(context, "已重命名")
        tick.intValue++
    }
}

/** 卡片上的“测试连接”：一次对话，结果按配置 id 记在内存并写入 lastTestAt/lastTestResult。 */
internal fun testProvider(
    scope: CoroutineScope, testingId: MutableState<String?>, results: MutableState<Map<String, String>>,
    keys: KeyStore, repo: Repo, tick: MutableIntState, config: ProviderConfig,
) {
    scope.launch(Dispatchers.Main) {
        // Marks this config as under test so its card can show progress.
        testingId.value = config.id
        // Drops this config's previous message so an old result is not shown while the new test
        // runs; results for other configs stay.
        results.value = results.value - config.id
        val res = withContext(Dispatchers.IO) {
            // The key comes from providerKeyOrEmpty, and recordProviderTest stores the outcome on
            // the same IO hop before returning it.
            runProviderTest(config, providerKeyOrEmpty(keys, config)).also { recordProviderTest(repo, config, it) }
        }
        testingId.value = null
        // A passing test stores "测试通过"; a failing one stores ErrorCatalog.short of the result
        // code.
        results.value = results.value + (config.id to (if (res.ok) "测试通过" else ErrorCatalog.short(res.code)))
        // Reloading makes the card read the lastTestResult just recorded.
        tick.intValue++
    }
}

// ===== P22 供应商编辑 =====

/** P22：按配置 id、模板 id 或空白打开；保存前先测试，失败时可“仍然保存”。 */
@Composable
fun P22ProviderEditScreen(nav: NavHostController, providerId: String) {
    val repo = rememberRepo()
    val ctx = LocalContext.current
    val keys = remember { KeyStore(ctx) }
    val scope = rememberCoroutineScope()
    // Generated once per composition and used as the id only when no existing config loads, so
    // repeated saves or fetches of a new config share one id.
    val newId = remember { uuid() }
    // existing stays null when creating, and that decides the page title, whether delete is shown,
    // and which id editedConfig uses.
    val existing = remember { mutableStateOf<ProviderConfig?>(null) }
    // storedKey holds the saved key for an existing config, and keyForTest falls back to it
    // whenever apiKey is blank.
    val storedKey = remember { mutableStateOf("") }
    val templateId = remember { mutableStateOf("") }
    val configName = remember { mutableStateOf("") }
    val protocol = remember { mutableStateOf("openai") }
    val baseUrl = remember { mutableStateOf("") }
    val modelId = remember { mutableStateOf("") }
    val visionModelId = remember { mutableStateOf("") }
    val textModelId = remember { mutableStateOf("") }
    val advanced = remember { mutableStateOf(AdvancedOptions()) }
    val models = remember { mutableStateOf(listOf<ModelInfo>()) }
    val loaded = remember { mutableStateOf(false) }
    val apiKey = remember { mutableStateOf("") }
    // Signature of the loaded values, compared by P22ProviderEditScreenCancel to decide whether
    // leaving needs confirmation.
    val baseline = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Last test outcome; null hides the result card, and a forced save reuses whatever is stored
    // here.
    val testResult = remember { mutableStateOf<AiClient.Result?>(null) }
    val showSaveAnyway = remember { mutableStateOf(false) }
    val showKey = remember { mutableStateOf(false) }
    val showProtocols = remember { mutableStateOf(false) }
    // Which model slot ("main", "vision" or "text") the picker list is open for; null hides the
    // list.
    val pickerSlot = remember { mutableStateOf<String?>(null) }
    val fetched = remember { mutableStateOf(listOf<ModelInfo>()) }
    val fetchError = remember { mutableStateOf<String?>(null) }
    // Tells the picker hint whether the list shown came from the server or from template presets.
    val modelsFromServer = remember { mutableStateOf(false) }
    val showCancelConfirm = remember { mutableStateOf(false) }
    val showTemplates = remember { mutableStateOf(false) }
    val advExpanded = remember { mutableStateOf(false) }
    // Key of the open advanced sub-sheet; an empty string means no sheet is open.
    val advSub = remember { mutableStateOf("") }
    val showMainVisionConfirm = remember { mutableStateOf(false) }
    LaunchedEffect(providerId) {
        withContext(Dispatchers.IO) {
            // Fills every field on IO for the given providerId and sets `loaded`; rerun only if
            // providerId changes.
            initProviderEditState(providerId, repo, keys, existing, storedKey, templateId, configName, protocol, baseUrl,
                modelId, visionModelId, textModelId, advanced, models, loaded, apiKey, baseline)
        }
    }
    // Until loading finishes only a spinner renders, so no field can be edited before the load
    // overwrites it.
    if (!loaded.value) { LoadingBlock(); return }
    // Captures all editor state once, so each slot row below only has to pass its slot name.
    val fetchArgs = { slot: String ->
        p22FetchModels(scope, busy, baseUrl, err, apiKey, storedKey, fetchError, modelsFromServer, pickerSlot, notice, newId,
            existing, templateId, configName, protocol, modelId, visionModelId, textModelId, advanced, fetched, slot)
    }
    PageScaffold(if (existing.value == null) "添加供应商" else "编辑供应商", onBack = { nav.popBackStack() }) {
        CardBox {
            OutlinedTextField(configName.value, P22ProviderEditConfigNameLambda(configName), Modifier.fillMaxWidth(), label = { Text("配置名称") }, singleLine = true)
            Box {
                TextButton(ShowProtocolsAction(showProtocols)) { Text("协议：" + protocolLabel(protocol.value)) }
                DropdownMenu(showProtocols.value, HideProtocolsAction(showProtocols)) { ProviderProtocolMenu(showProtocols, protocol) }
            }
            // The URL is stored untrimmed while typing; editedConfig trims it when a config is
            // built.
            OutlinedTextField(baseUrl.value, { baseUrl.value = it }, Modifier.fillMaxWidth(), label = { Text("Base URL") }, singleLine = true)
            // The key stays masked unless showKey is set, and the password keyboard type is used
            // either way.
            OutlinedTextField(
                apiKey.value, { apiKey.value = it }, Modifier.fillMaxWidth(), label = { Text("API Key") }, singleLine = true,
                visualTransformation = if (showKey.value) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = { TextButton(P22ProviderEditShowKeyToggle(showKey)) { KeyVisibilityLabel(showKey)(this) } },
            )
            P22ProviderEditStoredKeyHint(storedKey, keys)()
            // Shows the template's key help text only when the template exists and the text is not
            // blank.
            ProviderTemplates.byId(templateId.value)?.keyHelp?.takeIf { it.isNotBlank() }?.let { Hint(it) }
            // Hidden when the template is already "custom".
            if (templateId.value != "custom") TextLink("改为自定义填写", onClick = UseCustomTemplateAction(templateId, protocol, baseUrl, models, modelId, visionModelId, textModelId, fetched, err, notice))
            TextLink(if (showTemplates.value) "收起模板" else "换用模板", onClick = ToggleTemplatesAction(showTemplates))
            // Picking a template through ApplyTemplateAction replaces protocol, URL and preset
            // models, as applyTemplate shows.
            if (showTemplates.value) ProviderTemplates.all.forEach { t ->
                TextButton(ApplyTemplateAction(t, templateId, protocol, baseUrl, models, modelId, visionModelId, textModelId, fetched, err, notice)) { Text(t.name) }
            }
        }
        CardBox(title = "模型") {
            // The three slots share one layout; each Triple is (slot key, label, state) and the
            // slot key is what the picker and fetch receive.
            listOf(Triple("main", "主模型", modelId), Triple("vision", "辅助视觉模型", visionModelId), Triple("text", "文本增强模型", textModelId)).forEach { (slot, label, state) ->
                OutlinedTextField(state.value, { state.value = it.trim() }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
                Row {
                    TextButton({ pickerSlot.value = slot }) { Text("从列表选") }
                    // Disabled while busy, matching the busy guard in p22FetchModels.
                    TextButton({ fetchArgs(slot) }, enabled = !busy.value) { Text("拉取模型列表") }
                }
            }
            fetchError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The picker renders under the slot list for whichever slot opened it.
            pickerSlot.value?.let { slot ->
                Hint(if (modelsFromServer.value) "服务器返回的模型" else "模板预设的模型")
                // Server-fetched models win; when none were fetched the template's preset models
                // are listed instead.
                fetched.value.ifEmpty { models.value }.forEach { m ->
                    TextButton(PickModelAction(slot, m, visionModelId, textModelId, modelId, pickerSlot)) { Text(m.id + if (m.vision) " · 视觉" else "") }
                }
                TextButton(ClearPickerSlotAction(pickerSlot)) { Text("收起") }
            }
        }
        CardBox {
            // The main-vision switch gets ShowMainVisionConfirmAction, which sets the flag that
            // shows the confirmation dialog further down.
            AdvancedGroup(advanced.value, advExpanded.value, AdvExpandedChanged(advExpanded), AdvancedChanged(advanced),
                AdvSubChanged(advSub), ShowMainVisionConfirmAction(showMainVisionConfirm))
        }
        // The result card appears only after a test has produced a result.
        testResult.value?.let { r ->
            CardBox {
                TestResultContent(r, modelId, protocol, scope, busy, baseUrl, configName, apiKey, storedKey, err, testResult, showSaveAnyway,
                    ctx, nav, notice, newId, existing, templateId, visionModelId, textModelId, advanced, keys, repo)(this)
            }
        }
        notice.value?.let { Hint(it) }
        err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Delete is offered only when editing an existing config.
        if (existing.value != null) TextLink("删除此配置", color = MaterialTheme.colorScheme.error, onClick = {
            scope.launch(Dispatchers.Main) { ctx.deleteProviderAndPop(nav, existing.value, repo, keys) }
        })
        // Builds the bottom action row; its enabled flag is true only once loading is done and no
        // operation is running.
        P22ProviderEditBodyLambda(loaded.value && !busy.value, scope, busy, baseUrl, configName, apiKey, storedKey, modelId, err, testResult,
            showSaveAnyway, ctx, nav, notice, newId, existing, templateId, protocol, visionModelId, textModelId, advanced, keys, repo,
            baseline, showCancelConfirm)()
    }
    // Shown by the cancel path when the current signature differs from the baseline; "放弃" leaves
    // without saving.
    if (showCancelConfirm.value) {
        AlertDialog(
            onDismissRequest = { showCancelConfirm.value = false },
            title = { Text("放弃修改？") },
            confirmButton = { TextButton({ showCancelConfirm.value = false; nav.popBackStack() }) { Text("放弃") } },
            dismissButton = { TextButton({ showCancelConfirm.value = false }) { Text("继续编辑") } },
        )
    }
    // Opens the sheet named by advSub; its dismiss callback resets advSub to "", which closes the
    // sheet.
    if (advSub.value.isNotEmpty()) AdvancedSheet(advSub.value, advanced.value, AdvancedChanged(advanced)) { advSub.value = "" }
    // mainVision is set to true only from this dialog's confirm button; dismissing leaves it
    // unchanged.
    if (showMainVisionConfirm.value) {
        AlertDialog(
            onDismissRequest = { showMainVisionConfirm.value = false },
            title = { Text("主模型支持视觉？") },
            text = { Text("开启后识图直接用主模型，不再用辅助视觉模型；主模型不能看图时识别会失败。") },
            confirmButton = { TextButton({ showMainVisionConfirm.value = false; advanced.value = advanced.value.copy(mainVision = true) }) { Text("开启") } },
            dismissButton = { TextButton({ showMainVisionConfirm.value = false }) { Text("取消") } },
        )
    }
}

/** P22 高级选项：折叠组（兼容模式、主模型视觉）与各子页入口。 */
@Composable
internal fun AdvancedGroup(
    advanced: AdvancedOptions, expanded: Boolean, onExpandedChange: (Boolean) -> Unit, onChange: (AdvancedOptions) -> Unit,
    onOpenSub: (String) -> Unit, onMainVisionRequest: () -> Unit,
) {
    // The header row always shows and toggles between expanded and collapsed.
    SettingsRow("高级选项", "兼容 · 视觉 · 流式 · 思考 · 延迟 · 请求头 · 参数", right = if (expanded) "收起" else "展开",
        onClick = AdvancedGroupExpandToggle(onExpandedChange, expanded))
    // When collapsed the function returns right after the header, so none of the option rows are
    // composed.
    if (!expanded) return
    SettingsSwitchRow("兼容模式", "后续 system 消息改作 user 发送", advanced.compatMode, AdvancedGroupCompatToggle(onChange, advanced))
    // The first-system-message option is shown only while compatMode is on.
    if (advanced.compatMode) SettingsSwitchRow("首条 system 也改作 user", null, advanced.compatTopSystem, AdvancedGroupCompatTopSystemToggle(onChange, advanced))
    // Gets both onMainVisionRequest and onChange, so AdvancedGroupMainVisionToggle can route a
    // change through the confirmation dialog.
    SettingsSwitchRow("主模型支持视觉", "识图直接用主模型", advanced.mainVision, AdvancedGroupMainVisionToggle(onMainVisionRequest, onChange, advanced))
    SettingsRow("流式输出", right = if (advanced.streamOn) "开" else "关", onClick = AdvancedGroupOpenStream(onOpenSub))
    SettingsRow("深度思考", right = if (advanced.deepThinking) "开" else "关", onClick = AdvancedGroupOpenThinking(onOpenSub))
    // Each remaining row shows a one-word or count summary and opens its sub-sheet by key through
    // onOpenSub.
    SettingsRow("发送延迟", right = "${advanced.sendDelaySec} 秒", onClick = AdvancedGroupOpenDelay(onOpenSub))
    SettingsRow("自定义请求头", right = "${advanced.customHeaders.size} 项", onClick = AdvancedGroupOpenHeaders(onOpenSub))
    SettingsRow("自定义参数", right = if (advanced.customParams.isBlank()) "未设置" else "已设置", onClick = AdvancedGroupOpenParams(onOpenSub))
}

/** 高级选项子页：按 [key]（stream/thinking/delay/headers/params）显示对应的开关与输入。 */
@Composable
internal fun AdvancedSheet(key: String, advanced: AdvancedOptions, onChange: (AdvancedOptions) -> Unit, onDismiss: () -> Unit) {
    val settings = QuadabexApp.instance.settings
    // Read once from app settings when the sheet opens; this value is app-wide and is not part of
    // AdvancedOptions.
    val reduceMotion = remember { mutableStateOf(settings.getBool("reduceMotion", false)) }
    val headerName = remember { mutableStateOf("") }
    val headerValue = remember { mutableStateOf("") }
    // The title is looked up by key, and an unknown key gives an empty title through orEmpty.
    AlertDialog(
        onDismissRequest = AdvancedSheetDismiss(onDismiss),
        title = { Text(mapOf("stream" to "流式输出", "thinking" to "深度思考", "delay" to "发送延迟", "headers" to "自定义请求头", "params" to "自定义参数")[key].orEmpty()) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // There is no else branch, so an unknown key shows an empty body.
                when (key) {
                    "stream" -> {
                        SettingsSwitchRow("流式输出", null, advanced.streamOn) { onChange(advanced.copy(streamOn = it)) }
                        SettingsSwitchRow("逐字显示", null, advanced.streamChar) { onChange(advanced.copy(streamChar = it)) }
                        SettingsSwitchRow("不限超时", null, advanced.noTimeout) { onChange(advanced.copy(noTimeout = it)) }
                        // Updates the local state for the switch and passes the new value to
                        // AdvancedSheetReduceMotion(settings), separate from onChange.
                        SettingsSwitchRow("减少动画", null, reduceMotion.value) { reduceMotion.value = it; AdvancedSheetReduceMotion(settings)(it) }
                    }
                    "thinking" -> {
                        SettingsSwitchRow("深度思考", "请求带 enable_thinking", advanced.deepThinking) { onChange(advanced.copy(deepThinking = it)) }
                        SettingsSwitchRow("显示思考过程", null, advanced.thinkingShow) { onChange(advanced.copy(thinkingShow = it)) }
                        SettingsSwitchRow("带上思考字段", "多轮对话回传 reasoning_content", advanced.thinkingSend) { onChange(advanced.copy(thinkingSend = it)) }
                    }
                    "delay" -> {
                        Text("每次请求前等待 ${advanced.sendDelaySec} 秒")
                        // A 0..10 range with 9 steps gives 11 stops, one per whole second from 0
                        // to 10.
                        Slider(advanced.sendDelaySec.toFloat(), AdvancedSheetIntSlider(onChange, advanced), valueRange = 0f..10f, steps = 9)
                    }
                    "headers" -> {
                        advanced.customHeaders.forEach { (name, value) ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("$name: $value", Modifier.weight(1f))
                                // Removes the header by name from the map.
                                TextButton({ onChange(advanced.copy(customHeaders = advanced.customHeaders - name)) }) { Text("删除") }
                            }
                        }
                        OutlinedTextField(headerName.value, { headerName.value = it }, Modifier.fillMaxWidth(), label = { Text("名称") }, singleLine = true)
                        OutlinedTextField(headerValue.value, { headerValue.value = it }, Modifier.fillMaxWidth(), label = { Text("值") }, singleLine = true)
                        TextButton({
                            // A blank name is ignored; otherwise name and value are trimmed and
                            // added, and an existing name has its value replaced because map plus
                            // overwrites the key.
                            if (headerName.value.isNotBlank()) onChange(advanced.copy(customHeaders = advanced.customHeaders + (headerName.value.trim() to headerValue.value.trim())))
                            // Both inputs are cleared whether or not a header was added.
                            headerName.value = ""; headerValue.value = ""
                        }) { Text("添加") }
                    }
                    "params" -> {
                        // Every keystroke is stored as raw text; this field does not check that it
                        // is valid JSON.
                        OutlinedTextField(advanced.customParams, { onChange(advanced.copy(customParams = it)) }, Modifier.fillMaxWidth(), label = { Text("JSON 对象") })
                        Hint("合并进请求体；messages、model、tools、stream 等字段不会被覆盖")
                    }
                }
            }
        },
        confirmButton = { TextButton(AdvancedSheetDismiss(onDismiss)) { Text("完成") } },
    )
}

/** 变更比对用的签名：除 Key 外各字段与去空白的 Key 拼接。 */
internal fun providerSignature(
    name: String, protocol: String, baseUrl: String, modelId: String, visionModelId: String,
    textModelId: String, advanced: AdvancedOptions, apiKey: String,
): String = listOf(name, protocol, baseUrl, modelId, visionModelId, textModelId, advanced.toJson(), apiKey).joinToString("\u001F")

/** 新填写的 Key 优先，留空时用已保存的 Key。 */
internal fun keyForTest(apiKey: MutableState<String>, storedKey: MutableState<String>): String =
    apiKey.value.trim().ifBlank { storedKey.value }

/** 由编辑中的字段组成配置；已有配置保留 id、Key 别名、主/备用与创建时间。 */
private fun editedConfig(
    newId: String, existing: MutableState<ProviderConfig?>, templateId: MutableState<String>, configName: MutableState<String>,
    protocol: MutableState<String>, baseUrl: MutableState<String>, modelId: MutableState<String>,
    visionModelId: MutableState<String>, textModelId: MutableState<String>, advanced: MutableState<AdvancedOptions>,
): ProviderConfig {
    val old = existing.value
    // An existing config keeps its id; a new one uses newId, which also names its key alias
    // "provider_key_<id>".
    val id = old?.id ?: newId
    // A blank template becomes "custom", a blank main model keeps the old defaultModel, and a new
    // config gets createdAt 0 with enabled true and not primary or backup.
    return ProviderConfig(
        id = id, templateId = templateId.value.ifBlank { "custom" }, displayName = configName.value.trim(),
        protocol = protocol.value, baseUrl = baseUrl.value.trim(), keyAlias = old?.keyAlias ?: "provider_key_$id",
        enabled = old?.enabled ?: true, isPrimary = old?.isPrimary ?: false, isBackup = old?.isBackup ?: false,
        defaultModel = modelId.value.ifBlank { old?.defaultModel.orEmpty() }, lastTestAt = old?.lastTestAt,
        lastTestResult = old?.lastTestResult, createdAt = old?.createdAt ?: 0L, modelId = modelId.value,
        visionModelId = visionModelId.value, textModelId = textModelId.value, advanced = advanced.value,
    )
}

internal fun P22ProviderEditScreenSave(
    scope: CoroutineScope, busyDelegate: MutableState<Boolean>, baseUrlDelegate: MutableState<String>,
    configNameDelegate: MutableState<String>, apiKeyDelegate: MutableState<String>, storedKeyDelegate: MutableState<String>,
    modelIdDelegate: MutableState<String>, errDelegate: MutableState<String?>, testResultDelegate: MutableState<AiClient.Result?>,
    showSaveAnywayDelegate: MutableState<Boolean>, context: Context, nav: NavHostController, noticeDelegate: MutableState<String?>,
    newId: String, existingDelegate: MutableState<ProviderConfig?>, templateIdDelegate: MutableState<String>,
    protocolDelegate: MutableState<String>, visionModelIdDelegate: MutableState<String>, textModelIdDelegate: MutableState<String>,
    advancedDelegate: MutableState<AdvancedOptions>, keys: KeyStore, repo: Repo, force: Boolean,
) {
    // A newly typed key, trimmed, wins; otherwise the saved key is used.
    val key = keyForTest(apiKeyDelegate, storedKeyDelegate)
    // Checks run in order and only the first missing field is reported: a blank name hides any URL
    // or key error.
    errDelegate.value = when {
        configNameDelegate.value.isBlank() -> "请填写配置名称"
        baseUrlDelegate.value.isBlank() -> "请填写 Base URL"
        key.isBlank() -> "请填写 API Key"
        else -> null
    }
    // Stops on a validation error, or while another operation is running.
    if (errDelegate.value != null || busyDelegate.value) return
    // The config is built before launching, so edits made while the test runs do not change what
    // gets saved.
    val cfg = editedConfig(newId, existingDelegate, templateIdDelegate, configNameDelegate, protocolDelegate, baseUrlDelegate,
        modelIdDelegate, visionModelIdDelegate, textModelIdDelegate, advancedDelegate)
    scope.launch(Dispatchers.Main) {
        busyDelegate.value = true
        // A forced save reuses the stored test result, which may be null, and does not test again;
        // a normal save tests cfg with the chosen key on IO.
        val r = if (force) testResultDelegate.value else withContext(Dispatchers.IO) { AiClient.test(cfg, key, cfg.modelId) }
        // A failed normal test stores the result, offers "save anyway" and stops without writing
        // anything.
        if (r != null && !r.ok && !force) {
            testResultDelegate.value = r
            showSaveAnywayDelegate.value = true
            busyDelegate.value = false
            return@launch
        }
        // Mutable counter that p22ProviderEditSave fills with the number of capability bindings it
        // synced.
        val fixed = Ref.IntRef()
        withContext(Dispatchers.IO) {
            // The stored status is "ok" on success, the result code on failure, and "fail" when
            // there is no result (a forced save without a prior test).
            p22ProviderEditSave(keys, cfg, key, repo, r, if (r?.ok == true) "ok" else r?.code ?: "fail", fixed, existingDelegate)
        }
        busyDelegate.value = false
        // The sync count is appended only when above zero, for example "已保存，已同步 2 项能力绑定".
        toastMsg(context, "已保存" + if (fixed.element > 0) "，已同步 ${fixed.element} 项能力绑定" else "")
        // The editor closes only after the write finishes.
        nav.popBackStack()
    }
}

internal fun P22ProviderEditScreenRunTest(
    scope: CoroutineScope, busyDelegate: MutableState<Boolean>, baseUrlDelegate: MutableState<String>,
    configNameDelegate: MutableState<String>, apiKeyDelegate: MutableState<String>, storedKeyDelegate: MutableState<String>,
    modelIdDelegate: MutableState<String>, errDelegate: MutableState<String?>, context: Context, noticeDelegate: MutableState<String?>,
    testResultDelegate: MutableState<AiClient.Result?>, newId: String, existingDelegate: MutableState<ProviderConfig?>,
    templateIdDelegate: MutableState<String>, protocolDelegate: MutableState<String>, visionModelIdDelegate: MutableState<String>,
    textModelIdDelegate: MutableState<String>, advancedDelegate: MutableState<AdvancedOptions>,
) {
    if (busyDelegate.value) return
    // Unlike saving, a test needs only the base URL and a key; a blank config name is allowed.
    if (baseUrlDelegate.value.isBlank() || keyForTest(apiKeyDelegate, storedKeyDelegate).isBlank()) {
        errDelegate.value = "请先填写 Base URL 与 API Key"; return
    }
    errDelegate.value = null
    val cfg = editedConfig(newId, existingDelegate, templateIdDelegate, configNameDelegate, protocolDelegate, baseUrlDelegate,
        modelIdDelegate, visionModelIdDelegate, textModelIdDelegate, advancedDelegate)
    scope.launch(Dispatchers.Main) {
        busyDelegate.value = true
        // Clearing first hides the old result card while the new test runs.
        testResultDelegate.value = null
        // This runProviderTest overload receives the key state holders rather than a resolved key.
        testResultDelegate.value = withContext(Dispatchers.IO) { runProviderTest(cfg, apiKeyDelegate, storedKeyDelegate) }
        busyDelegate.value = false
    }
}

internal fun P22ProviderEditScreenPickModel(
    visionModelIdDelegate: MutableState<String>, textModelIdDelegate: MutableState<String>, modelIdDelegate: MutableState<String>,
    pickerSlotDelegate: MutableState<String?>, slot: String, id: String,
) {
    // Any slot other than "vision" or "text", including "main", writes the main model id.
    when (slot) {
        "vision" -> visionModelIdDelegate.value = id
        "text" -> textModelIdDelegate.value = id
        else -> modelIdDelegate.value = id
    }
    // Picking a model always closes the picker.
    pickerSlotDelegate.value = null
}

/** 拉取模型列表写入 models.<id>，并打开对应槽位的选择列表。 */
internal fun p22FetchModels(
    scope: CoroutineScope, busy: MutableState<Boolean>, baseUrl: MutableState<String>, err: MutableState<String?>,
    apiKey: MutableState<String>, storedKey: MutableState<String>, fetchError: MutableState<String?>,
    modelsFromServer: MutableState<Boolean>, pickerSlot: MutableState<String?>, notice: MutableState<String?>, newId: String,
    existing: MutableState<ProviderConfig?>, templateId: MutableState<String>, configName: MutableState<String>,
    protocol: MutableState<String>, modelId: MutableState<String>, visionModelId: MutableState<String>,
    textModelId: MutableState<String>, advanced: MutableState<AdvancedOptions>, fetched: MutableState<List<ModelInfo>>, slot: String,
) {
    // Skipped while busy, matching the disabled fetch button.
    if (busy.value) return
    val cfg = editedConfig(newId, existing, templateId, configName, protocol, baseUrl, modelId, visionModelId, textModelId, advanced)
    scope.launch(Dispatchers.Main) {
        busy.value = true
        fetchError.value = null
        // The key is resolved as in keyForTest; saveFetchedModels runs only for a successful
        // lookup.
        val r = withContext(Dispatchers.IO) { lookupModels(cfg, keyForTest(apiKey, storedKey)).also { if (it.ok) saveFetchedModels(cfg, it) } }
        busy.value = false
        if (r.ok) {
            // Server returns bare ids, so each is wrapped with a vision flag from
            // ProviderTemplates.guessVision.
            fetched.value = r.models.map { ModelInfo(it, it, vision = ProviderTemplates.guessVision(it)) }
            modelsFromServer.value = true
            // Opens the picker for the slot that asked for the fetch, now showing the server list.
            pickerSlot.value = slot
            notice.value = "已拉取 ${r.models.size} 个模型"
        } else fetchError.value = ErrorCatalog.short(r.code) + (r.message?.let { "：$it" } ?: "")
    }
}

/** 切换到模板：协议、地址与预设模型取自模板。 */
internal fun applyTemplate(
    templateId: MutableState<String>, protocol: MutableState<String>, baseUrl: MutableState<String>,
    models: MutableState<List<ModelInfo>>, modelId: MutableState<String>, visionModelId: MutableState<String>,
    textModelId: MutableState<String>, fetched: MutableState<List<ModelInfo>>, err: MutableState<String?>,
    notice: MutableState<String?>, t: ProviderTemplate,
) {
    // Switching templates replaces protocol, URL and preset models but leaves the name, key and
    // advanced options as they are.
    templateId.value = t.id
    protocol.value = t.protocol
    baseUrl.value = t.baseUrl
    models.value = t.models
    // All three model choices are cleared, since ids picked for the old template may not exist on
    // the new one.
    modelId.value = ""
    visionModelId.value = ""
    textModelId.value = ""
    // Clearing fetched makes the picker fall back to the new template's presets.
    fetched.value = emptyList()
    err.value = null
    notice.value = "已切换为「${t.name}」"
}

/**
 * Builds a SaveProviderAction from all editor state and calls it at once.
 */
internal fun P22ProviderEditSaveAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, baseUrl: MutableState<String>, configName: MutableState<String>,
    apiKey: MutableState<String>, storedKey: MutableState<String>, modelId: MutableState<String>, err: MutableState<String?>,
    testResult: MutableState<AiClient.Result?>, showSaveAnyway: MutableState<Boolean>, context: Context, nav: NavHostController,
    notice: MutableState<String?>, newId: String, existing: MutableState<ProviderConfig?>, templateId: MutableState<String>,
    protocol: MutableState<String>, visionModelId: MutableState<String>, textModelId: MutableState<String>,
    advanced: MutableState<AdvancedOptions>, keys: KeyStore, repo: Repo,
) = SaveProviderAction(scope, busy, baseUrl, configName, apiKey, storedKey, modelId, err, testResult, showSaveAnyway, context, nav,
    notice, newId, existing, templateId, protocol, visionModelId, textModelId, advanced, keys, repo)()

/**
 * Builds a RunTestAction from editor state and calls it at once, for the second button of the
 * bottom row.
 */
internal fun P22ProviderEditSecondAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, baseUrl: MutableState<String>, configName: MutableState<String>,
    apiKey: MutableState<String>, storedKey: MutableState<String>, modelId: MutableState<String>, err: MutableState<String?>,
    context: Context, notice: MutableState<String?>, testResult: MutableState<AiClient.Result?>, newId: String,
    existing: MutableState<ProviderConfig?>, templateId: MutableState<String>, protocol: MutableState<String>,
    visionModelId: MutableState<String>, textModelId: MutableState<String>, advanced: MutableState<AdvancedOptions>,
) = RunTestAction(scope, busy, baseUrl, configName, apiKey, storedKey, modelId, err, context, notice, testResult, newId, existing,
    templateId, protocol, visionModelId, textModelId, advanced)()

internal fun P22ProviderEditScreenBusy(busy: MutableState<Boolean>) = busy.value

@Composable
internal fun P22ProviderEditSaveLabel(busy: MutableState<Boolean>, scope: androidx.compose.foundation.layout.RowScope) = scope.SaveButtonText(busy)

@Composable
internal fun P22ProviderEditSecondLabel(busy: MutableState<Boolean>, scope: androidx.compose.foundation.layout.RowScope) = scope.TestButtonText(busy)

@Composable
internal fun P22ProviderEditCancelLabel(scope: androidx.compose.foundation.layout.RowScope) = Text("取消")

/** 有未保存的修改时先确认，否则直接返回。 */
internal fun P22ProviderEditScreenCancel(
    nav: NavHostController, configName: MutableState<String>, protocol: MutableState<String>, baseUrl: MutableState<String>,
    modelId: MutableState<String>, visionModelId: MutableState<String>, textModelId: MutableState<String>,
    advanced: MutableState<AdvancedOptions>, apiKey: MutableState<String>, baseline: MutableState<String>,
    showCancelConfirm: MutableState<Boolean>,
) {
    // The key is trimmed before comparing, so added whitespace alone does not count as a change,
    // while the name and URL are compared untrimmed.
    val now = providerSignature(configName.value, protocol.value, baseUrl.value, modelId.value, visionModelId.value,
        textModelId.value, advanced.value, apiKey.value.trim())
    // Any difference asks for confirmation; an identical signature leaves at once.
    if (now != baseline.value) showCancelConfirm.value = true else nav.popBackStack()
}

// ===== P23 能力绑定 =====

/** P23：七项能力各绑定一个供应商的模型；可一键套用推荐或恢复默认。 */
@Composable
fun P23BindingsScreen(nav: NavHostController) {
    val repo = rememberRepo()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val providers = remember { mutableStateOf(listOf<ProviderConfig>()) }
    val bindings = remember { mutableStateOf(mapOf<String, ModelBinding>()) }
    val tick = remember { mutableIntStateOf(0) }
    val choosing = remember { mutableStateOf<Capability?>(null) }
    val onlyUnbound = remember { mutableStateOf(false) }
    // Loads providers and bindings on IO at start and after each tick increment.
    LaunchedEffect(tick.intValue) { withContext(Dispatchers.IO) { p23BindingsLoad(repo, providers, bindings) } }
    val caps = Capability.entries
    // A capability counts as unbound when the bindings map has no entry for its key.
    val unbound = caps.filter { bindings.value[it.key] == null }
    PageScaffold("能力绑定", onBack = { nav.popBackStack() }) {
        if (providers.value.isEmpty()) {
            // Without any provider the page shows only the empty-state card; returning from the
            // scaffold content hides the list and buttons.
            CardBox { with(P23EmptyProviders(nav)) { invoke() } }
            return@PageScaffold
        }
        // Tapping the summary toggles between showing every capability and only the unbound ones.
        CardBox(Modifier.clickable(onClick = P23OnlyUnboundToggle(onlyUnbound))) {
            // The bound count is the total minus the unbound count, for example 7 capabilities
            // with 2 unbound gives 5.
            with(P23UnboundSummary(unbound, caps.size - unbound.size, caps, onlyUnbound)) { invoke() }
        }
        (if (onlyUnbound.value) unbound else caps).forEach { cap ->
            val b = bindings.value[cap.key]
            // Finds the bound provider in the current list; the hint below shows "未绑定" when either
            // the binding or that provider is missing.
            val p = b?.let { binding -> providers.value.firstOrNull { it.id == binding.providerId } }
            CardBox(Modifier.clickable { choosing.value = cap }) {
                Text(cap.label)
                Hint(if (b == null || p == null) "未绑定" else "${p.displayName} · ${b.modelId}")
            }
        }
        Row {
            SecondaryButton("应用推荐", onClick = {
                scope.launch(Dispatchers.Main) {
                    // applyRecommendedBindings runs for all capabilities on IO, then the page
                    // reloads through tick.
                    withContext(Dispatchers.IO) { applyRecommendedBindings(repo, caps) }
                    toastMsg(ctx, "已应用推荐绑定")
                    tick.intValue++
                }
            })
            Spacer(Modifier.width(Dimens.s2))
            // Unlike the recommend button, restoreDefaults clears every binding first.
            SecondaryButton("恢复默认", onClick = RestoreDefaultsAction(ctx, scope, providers, repo, caps, tick))
        }
        TextLink("管理供应商 →", onClick = P23NavigateToProviders(nav))
    }
    choosing.value?.let { cap ->
        AlertDialog(
            onDismissRequest = { choosing.value = null },
            title = { Text("为「${cap.label}」选择模型") },
            text = {
                Column {
                    // Offers every model from providerModels for every provider, labelled with
                    // provider name and model id.
                    providers.value.forEach { p ->
                        providerModels(p).forEach { m ->
                            TextButton(BindAction(cap, p, m, scope, ctx, repo, choosing, tick)) { Text("${p.displayName} · ${m.id}") }
                        }
                    }
                    TextButton({
                        // Clearing the binding also closes the dialog and reloads the page.
                        scope.launch(Dispatchers.Main) { withContext(Dispatchers.IO) { repo.clearBinding(cap.key) }; choosing.value = null; tick.intValue++ }
                    }) { Text("解除绑定", color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = { TextButton({ choosing.value = null }) { Text("关闭") } },
        )
    }
}

/** 可绑定的模型：配置里选用的、已拉取的（models.<id>）与模板预设的。 */
internal fun providerModels(p: ProviderConfig): List<ModelInfo> =
    (listOf(p.modelId, p.visionModelId, p.textModelId) +
        QuadabexApp.instance.settings.getString("models.${p.id}", "").split(',').map { it.trim() } +
        ProviderTemplates.byId(p.templateId)?.models.orEmpty().map { it.id })
        .filter { it.isNotBlank() }.distinct()
        .map { ModelInfo(it, it, vision = ProviderTemplates.guessVision(it)) }

internal fun bind(
    scope: CoroutineScope, context: Context, repo: Repo, choosing: MutableState<Capability?>, tick: MutableIntState,
    cap: Capability, providerId: String, modelId: String,
) {
    // repo.bind runs on IO; the dialog closes and the toast shows only after it returns.
    scope.launch(Dispatchers.Main) {
        withContext(Dispatchers.IO) { repo.bind(cap.key, providerId, modelId) }
        choosing.value = null
        toastMsg(context, "「${cap.label}」已绑定 $modelId")
        tick.intValue++
    }
}

/** 推荐绑定：主供应商优先；识别取视觉模型，分析/出题/判分优先文本增强模型，其余取主模型。 */
internal fun pickRecommended(c: Capability, providers: List<ProviderConfig>): Pair<String, String>? {
    // Sorting descending on isPrimary puts primary configs first; the sort is stable, so the
    // others keep their order.
    for (p in providers.sortedByDescending { it.isPrimary }) {
        // The main model falls back to defaultModel when modelId is blank.
        val main = p.modelId.ifBlank { p.defaultModel }
        val model = when (c) {
            // OCR uses the vision model, else the main model only when guessVision accepts it,
            // else an empty string so this provider is skipped.
            Capability.OCR -> p.visionModelId.ifBlank { main.takeIf { ProviderTemplates.guessVision(it) }.orEmpty() }
            // These three capabilities prefer the text model and fall back to the main model.
            Capability.ANALYZE, Capability.GENERATE, Capability.JUDGE -> p.textModelId.ifBlank { main }
            else -> main
        }
        // The first provider that yields a non-blank model wins; for example, a primary with a
        // non-vision main model and no vision model, followed by one with vision model "v", gives
        // OCR (that second id, "v").
        if (model.isNotBlank()) return p.id to model
    }
    // Null when no provider can supply a model for this capability.
    return null
}

/** 清空全部绑定后按推荐重新绑定。 */
internal fun restoreDefaults(
    context: Context, scope: CoroutineScope, providers: MutableState<List<ProviderConfig>>, repo: Repo,
    caps: EnumEntries<Capability>, tick: MutableIntState,
) {
    scope.launch(Dispatchers.Main) {
        // All steps run in one IO block: every binding is cleared before recommendations are
        // applied, so no old binding survives.
        withContext(Dispatchers.IO) {
            caps.forEach { repo.clearBinding(it.key) }
            applyRecommendedBindings(repo, caps)
            // providers is refreshed from the repo inside the same block, after the bindings
            // change.
            providers.value = repo.providers()
        }
        toastMsg(context, "已恢复默认绑定")
        // The tick reload then re-reads providers and bindings through p23BindingsLoad.
        tick.intValue++
    }
}
