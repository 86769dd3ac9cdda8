/*
 * Adds two actions to a top bar row. The first is a person icon that opens the persona picker by
 * setting showPersonas, and it is disabled while loading is true. The second is a ⋮ icon that
 * opens an overflow DropdownMenu. The menu's items come from dropdownContent, which receives every
 * chat-screen state holder passed in here. menuOpen is the state the two sides share: the ⋮ button
 * sets it true, and the menu's dismiss handler sets it false.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import androidx.navigation.NavHostController

import com.quadabex.study.ai.Brain
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.Repo
import com.quadabex.study.review.StudyCitation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Of its parameters, only loading and menuOpen are read here, and only showPersonas and menuOpen
 * are written. All the others are passed straight on to dropdownContent by position. The order
 * there is not the declaration order, because loading is passed after pendingStudy. A new
 * parameter must be placed where dropdownContent expects it, not where it sits in this list.
 */
@Composable
internal fun RowScope.CompanionTopBarActions(
    showPersonas: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    showInfo: MutableState<Boolean>,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    retrievalBusy: MutableState<Boolean>,
    pendingStudy: MutableState<PendingStudyTurn?>,
    errorCode: MutableState<String?>,
    repo: Repo,
    persona: MutableState<PersonaCard>,
    brain: Brain,
    sessionId: MutableState<String?>,
    messages: MutableState<List<ChatMessage>>,
    personas: MutableState<List<PersonaCard>>,
    tokensTotal: MutableState<Int>,
    safetyFlag: MutableState<Boolean>,
    sessionCreatedAt: MutableState<Long>,
    hasCompanionAi: MutableState<Boolean>,
    progressiveStream: MutableState<Boolean>,
    modelName: MutableState<String>,
    providerName: MutableState<String>,
    safetyDismissed: MutableState<Boolean>,
    hiddenIds: MutableState<Set<String>>,
    quoteByMessage: MutableState<Map<String, String>>,
    pendingQuote: MutableState<String?>,
    failedSend: MutableState<Boolean>,
    streamText: MutableState<String>,
    lastCitations: MutableState<List<StudyCitation>>,
    composerCitations: MutableState<List<StudyCitation>>,
    studyNotice: MutableState<String?>,
    nav: NavHostController,
    searchSelection: MutableState<Set<String>>,
    manualSearch: MutableState<Boolean>,
    showClearConfirm: MutableState<Boolean>,
    debugUsageBaseline: MutableState<Int?>,
    input: MutableState<String>,
    debugFakeArmed: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
    autoFollow: MutableState<Boolean>,
    context: Context,
    sendJob: MutableState<Job?>,
    lastUserText: MutableState<String>,
    selectedCitations: MutableState<Set<String>>,
) {
    // 人格卡直接在聊天 topBar 上换
    IconButton(
        onClick = { showPersonas.value = true },
        enabled = !loading.value,
        content = { Icon(Icons.Filled.Person, contentDescription = "切换角色") },
    )
    // 聊天 overflow 菜单，收拢进右上角 ⋮
    Box {
        // Inside the Box, the DropdownMenu is positioned relative to this button, so it opens
        // under the ⋮ icon. Unlike the persona button, this one stays enabled while loading.
        IconButton(
            onClick = { menuOpen.value = true },
            content = { Icon(Icons.Filled.MoreVert, contentDescription = "更多") },
        )
        // expanded follows menuOpen on each recomposition. A tap outside the menu or a back press
        // calls onDismissRequest, which closes it. The content lambda is built by calling
        // dropdownContent during composition, so it is rebuilt each time this row recomposes.
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = false },
            content = dropdownContent(
                showPersonas,
                menuOpen,
                showInfo,
                scope,
                sending,
                retrievalBusy,
                pendingStudy,
                loading,
                errorCode,
                repo,
                persona,
                brain,
                sessionId,
                messages,
                personas,
                tokensTotal,
                safetyFlag,
                sessionCreatedAt,
                hasCompanionAi,
                progressiveStream,
                modelName,
                providerName,
                safetyDismissed,
                hiddenIds,
                quoteByMessage,
                pendingQuote,
                failedSend,
                streamText,
                lastCitations,
                composerCitations,
                studyNotice,
                nav,
                searchSelection,
                manualSearch,
                showClearConfirm,
                debugUsageBaseline,
                input,
                debugFakeArmed,
                stopped,
                autoFollow,
                context,
                sendJob,
                lastUserText,
                selectedCitations,
            ),
        )
    }
}
