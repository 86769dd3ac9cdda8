/*
 * Implements the persona dialog's state changes in two parallel sets: one where null means no
 * draft or no error, and one where the empty string plays that role. action and
 * personaDialogAction run a single suspend block behind a working flag. The edit functions load a
 * card as both the baseline and the draft JSON. The leave functions compare the draft with the
 * baseline and either raise the discard prompt or exit.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState
import com.quadabex.study.companion.PersonaCard
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 人格卡对话框的状态操作，与 PersonaDialog 内的 edit / closeOrList / action 同义，
// 供各按钮动作类使用（草稿以 JSON 字符串保存）。

internal fun setDiscard(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Returns the closeWindow choice that leave stored when it raised the discard prompt.
 */
internal fun isCloseAfterDiscard(state: MutableState<Boolean>): Boolean = state.value
internal fun isWorking(state: MutableState<Boolean>): Boolean = state.value
internal fun setDraftJson(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setOriginalJson(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setDeleteId(state: MutableState<String?>, value: String?) { state.value = value }

/** 一次只跑一个挂起操作，失败原因写进 error。 */
internal fun action(scope: CoroutineScope, working: MutableState<Boolean>, error: MutableState<String?>, block: suspend () -> Unit) {
    // A request made while another is running is dropped, not queued.
    if (working.value) return
    // Both flags change before launch, so a second tap in the same frame is already rejected and
    // an old error is not shown during the retry.
    working.value = true
    error.value = null
    scope.launch {
        // Cancellation is rethrown so it does not surface as an error message; finally clears
        // working after success, failure or cancellation alike.
        try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message ?: "保存失败，请重试" } finally { working.value = false }
    }
}

internal fun personaDialogAction(scope: CoroutineScope, working: MutableState<Boolean>, error: MutableState<String>, block: suspend () -> Unit) {
    if (working.value) return
    working.value = true
    error.value = ""
    scope.launch {
        try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message ?: "保存失败，请重试" } finally { working.value = false }
    }
}

/** 打开编辑：基线与草稿都取这张卡。 */
internal fun personaDialogEdit(originalJson: MutableState<String>, draftJson: MutableState<String>, error: MutableState<String>, card: PersonaCard) {
    // Baseline and draft come from the same card, so leave sees no unsaved change until the draft
    // is edited.
    originalJson.value = card.json()
    draftJson.value = card.json()
    error.value = ""
}

internal fun editPersonaDialog(originalJson: MutableState<String>, draftJson: MutableState<String>, error: MutableState<String>, card: PersonaCard) =
    personaDialogEdit(originalJson, draftJson, error, card)

/** 离开编辑：有未保存改动时先问；否则关窗或回到列表。 */
internal fun leave(
    onDismiss: () -> Unit, working: MutableState<Boolean>, draftJson: MutableState<String?>, originalJson: MutableState<String?>,
    closeAfterDiscard: MutableState<Boolean>, discard: MutableState<Boolean>, error: MutableState<String?>, closeWindow: Boolean,
) {
    if (working.value) return
    // Any difference in the JSON text counts as an unsaved change; an absent draft never does.
    if (draftJson.value != null && draftJson.value != originalJson.value) {
        // The exit target is stored so that confirming the discard can finish the same exit.
        closeAfterDiscard.value = closeWindow
        discard.value = true
    } else if (closeWindow) onDismiss() else {
        draftJson.value = null
        error.value = null
    }
}

internal fun leavePersonaDialog(
    onDismiss: () -> Unit, working: MutableState<Boolean>, draftJson: MutableState<String>, originalJson: MutableState<String>,
    closeAfterDiscard: MutableState<Boolean>, discard: MutableState<Boolean>, error: MutableState<String>, closeWindow: Boolean,
) {
    if (working.value) return
    // In this variant an empty draft counts as no draft.
    if (draftJson.value.isNotEmpty() && draftJson.value != originalJson.value) {
        closeAfterDiscard.value = closeWindow
        discard.value = true
    } else if (closeWindow) onDismiss() else {
        draftJson.value = ""
        error.value = ""
    }
}
