package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.quadabex.study.data.Subject
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.DividerLine
import com.quadabex.study.ui.components.EmptyState
import com.quadabex.study.ui.components.ErrorCard
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.SectionTitle
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun P18KpMapScreen(nav: NavHostController) {
    val repo = rememberRepo()
    var refreshTick by remember { mutableIntStateOf(0) }
    var subjects by remember { mutableStateOf<List<Subject>>(emptyList()) }
    var selectedSubjectId by remember { mutableStateOf("") }
    var tree by remember { mutableStateOf<List<KpTreeRowData>>(emptyList()) }
    var expandedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Picks the subject in priority order: the session's subject, then the profile override, then
    // the subject with the lowest accuracy, then the first in the list. A candidate counts only if
    // its id is in the list. Returns "" when the list is empty.
    suspend fun chooseSelectedSubject(list: List<Subject>): String {
        val saved = Session.currentSubject
        if (saved.isNotBlank() && list.any { it.id == saved }) return saved
        profileOverride()?.subject?.takeIf { it.isNotBlank() && list.any { subject -> subject.id == it } }?.let { return it }
        // A failing stats call is swallowed, so the loader falls through to the first subject
        // instead of erroring.
        val weakestId = runCatching {
            repo.subjectStats().minByOrNull { it.accuracy }?.subjectId
        }.getOrNull()
        if (weakestId != null && list.any { it.id == weakestId }) return weakestId
        return list.firstOrNull()?.id.orEmpty()
    }

    LaunchedEffect(refreshTick) {
        loading = true
        error = null
        try {
            val loadedSubjects = withContext(Dispatchers.IO) { repo.subjects() }
            subjects = loadedSubjects
            // Keep the current subject while it still exists, otherwise pick one
            val subjectId = if (selectedSubjectId.isNotBlank() && loadedSubjects.any { it.id == selectedSubjectId }) {
                selectedSubjectId
            } else {
                withContext(Dispatchers.IO) { chooseSelectedSubject(loadedSubjects) }
            }
            selectedSubjectId = subjectId
            val loadedTree = if (subjectId.isBlank()) {
                emptyList()
            } else {
                withContext(Dispatchers.IO) {
                    val kps = repo.kp(subjectId)
                    // A null parent and a blank parent both group under "", so build("") returns
                    // every root node.
                    val childrenByParent = kps.groupBy { it.parentId.orEmpty() }
                    fun build(parentId: String): List<KpTreeRowData> =
                        childrenByParent[parentId].orEmpty().map { kp ->
                            KpTreeRowData(kp, build(kp.id))
                        }
                    build("")
                }
            }
            tree = loadedTree
            // Top-level rows with children start expanded
            expandedIds = tree.filter { it.children.isNotEmpty() }.map { it.kp.id }.toSet()
        } catch (e: Exception) {
            error = e.message ?: "读取知识点失败"
        }
        // This runs after both success and a caught exception, so the spinner always clears.
        loading = false
    }

    PageScaffold("知识点图谱", onBack = { nav.popBackStack() }) {
        if (subjects.isNotEmpty()) {
            SectionTitle("学科")
            // Sets the id before bumping the tick, so the reload finds it in the list and keeps it
            // instead of re-choosing.
            KpSubjectSelector(subjects, selectedSubjectId) { subject ->
                selectedSubjectId = subject.id
                refreshTick++
            }
        }
        when {
            loading -> LoadingBlock()
            // `error` is a delegated var, so it is not smart-cast and needs `!!`.
            error != null -> ErrorCard(error!!)
            // This also shows when there is no subject at all, because a blank id yields an empty
            // tree.
            tree.isEmpty() -> EmptyState(
                "这个学科还没有错题",
                "去错题本看看",
                onAction = { openWrongBook(nav) },
            )
            else -> {
                SectionTitle("知识点层级")
                tree.forEach { row ->
                    KpTreeRow(
                        data = row,
                        level = 0,
                        expanded = expandedIds,
                        onToggle = { kpId ->
                            expandedIds = if (kpId in expandedIds) expandedIds - kpId else expandedIds + kpId
                        },
                        onOpen = { openKpPractice(nav) },
                    )
                    DividerLine()
                }
                SectionTitle("图例")
                CardBox {
                    Text(
                        "绿色 ≥0.75 | 黄色 ≥0.5 | 红色 <0.5 | 灰色 无数据（L11 默认用 0.72），范围按题库日志本期生效。点学科卡片后可到补旧题。",
                        style = LineStyle,
                    )
                }
            }
        }
        Spacer(Modifier.height(Dimens.s6))
    }
}
